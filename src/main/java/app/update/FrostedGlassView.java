/*
 * Draws a frosted-glass surface for a card by capturing the part of a source view that lies behind
 * the host card, shrinking that capture and blurring it. onDraw both captures and paints: a
 * capture runs only when flags set elsewhere request one and the refresh interval has passed. The
 * capture result sets the state to LIVE, which paints the blurred capture under a tint, or to
 * FALLBACK, which paints a white gradient with noise grain. On API 31 and above with hardware
 * acceleration, a RenderEffect on this view supplies the blur; otherwise a box blur runs on the
 * CPU.
 */
package app.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.tasks.ShowCardRunnable;
import com.google.android.material.card.MaterialCardView;
import kotlin.jvm.internal.Intrinsics;
import util.BoxBlur;

public final class FrostedGlassView extends View {
    /**
     * Once true, onDraw stops right after super.onDraw, with no capture and no painting. The field
     * is volatile so that a write from another thread is seen by the drawing thread.
     */
    public volatile boolean released;
    public final MaterialCardView host;
    public View source;
    /**
     * Downscaled capture buffer, reused across captures of the same size; on the GPU path it is
     * also the bitmap that gets drawn.
     */
    public Bitmap blurredBitmap;
    /**
     * Bitmap drawn in the LIVE state: the capture buffer itself on the GPU path, or a new blurred
     * copy on the CPU path.
     */
    public Bitmap liveBitmap;
    public GlassState state;
    /**
     * Minimum gap between captures; onDraw uses 125 ms instead while the last capture took more
     * than 55 ms.
     */
    public long refreshIntervalMs;
    public float blurDownsample;
    public long lastCaptureNanos;
    public long captureCostMs;
    public boolean needsCapture;
    /**
     * pendingReset requests one capture even when hasLiveBlur is false; once that capture reaches
     * LIVE or FALLBACK, live capturing is switched off.
     */
    public boolean pendingReset;
    public boolean hasLiveBlur;
    public boolean activityPaused;
    /**
     * Records whether a blur RenderEffect is currently set, so setRenderEffect is called only when
     * this changes.
     */
    public boolean hardwareEffectOn;
    /**
     * Keeps at most one FALLBACK retry posted at a time.
     */
    public boolean retryScheduled;
    public final Paint bitmapPaint;
    public final Paint tintPaint;
    public final Paint gradientPaint;
    public final Paint noisePaint;

    public FrostedGlassView(Context context, FrameLayout source, MaterialCardView host) {
        super(context);
        Intrinsics.checkNotNullParameter(source, "source");
        this.host = host;
        this.source = source;
        this.state = GlassState.PENDING;
        this.refreshIntervalMs = 83L;
        this.blurDownsample = 0.25f;
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        this.bitmapPaint = paint;
        Paint paint1 = new Paint();
        paint1.setColor(GlassColors.FROST_COLOR);
        this.tintPaint = paint1;
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        this.gradientPaint = paint2;
        this.noisePaint = new Paint();
        // Sparse random white grain, tiled as a noise texture
        Bitmap noise = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(noise, "createBitmap(...)");
        int[] pixels = new int[4096];
        // About 18% of the 4096 pixels become white with alpha 0 to 25 and the rest stay
        // transparent; the paint alpha of 14 fades the grain further when it is drawn.
        for (int i = 0; i < 4096; i++) {
            if (Math.random() < 0.18) {
                pixels[i] = Color.argb((int) (Math.random() * 26), 255, 255, 255);
            } else {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        noise.setPixels(pixels, 0, 64, 0, 0, 64, 64);
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        // REPEAT on both axes tiles the 64 by 64 texture over a view of any size.
        noisePaint.setShader(new BitmapShader(noise, tileMode, tileMode));
        noisePaint.setAlpha(14);
    }

    public final boolean getReleased() {
        return this.released;
    }

    public final View getSource() {
        return this.source;
    }

    public final void setSource(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Setting the same view again keeps the current capture and state.
        if (this.source == value) return;
        this.source = value;
        this.state = GlassState.PENDING;
        this.pendingReset = false;
        // Resetting the capture cost puts the interval back to refreshIntervalMs for the new
        // source, and dropping the RenderEffect makes the next LIVE draw set it again.
        this.lastCaptureNanos = 0L;
        this.captureCostMs = 0L;
        clearRenderEffect();
        invalidate();
    }

    public final boolean getActivityPaused() {
        return this.activityPaused;
    }

    public final void setActivityPaused(boolean value) {
        this.activityPaused = value;
    }

    public final float getBlurDownsample() {
        return this.blurDownsample;
    }

    public final void setBlurDownsample(float value) {
        this.blurDownsample = value;
    }

    public final long getRefreshIntervalMs() {
        return this.refreshIntervalMs;
    }

    public final void setRefreshIntervalMs(long value) {
        this.refreshIntervalMs = value;
    }

    public final void setFrostTint(int color) {
        this.tintPaint.setColor(color);
    }

    public final void clearRenderEffect() {
        // The flag check turns repeated calls into no-ops.
        if (!this.hardwareEffectOn) return;
        this.hardwareEffectOn = false;
        if (Build.VERSION.SDK_INT >= 31) {
            setRenderEffect(null);
        }
    }

    /**
     * Stops further captures and retries and drops any GPU blur; used before the bitmaps are
     * recycled.
     */
    public final void cancelUpdates() {
        this.needsCapture = false;
        this.retryScheduled = false;
        clearRenderEffect();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (this.released) return;

        long now = System.nanoTime();
        // Slow captures switch to a longer refresh interval
        long refreshIntervalNanos = 1_000_000L * (this.captureCostMs > 55 ? 125L : this.refreshIntervalMs);

        // A capture needs continuous mode or a pending one-shot reset, a resumed activity, a
        // request in needsCapture, and enough time elapsed since the last capture.
        if ((this.hasLiveBlur || this.pendingReset) && !this.activityPaused && 
            this.needsCapture && (now - this.lastCaptureNanos >= refreshIntervalNanos)) {
            this.lastCaptureNanos = now;
            // The request is used up before the capture starts, so a new request is needed before
            // the next one.
            this.needsCapture = false;
            long startTime = System.currentTimeMillis();
            
            int[] hostLocation = new int[2];
            int[] sourceLocation = new int[2];
            this.host.getLocationInWindow(hostLocation);
            this.source.getLocationInWindow(sourceLocation);
            
            // Host position relative to the source, with both positions taken in window
            // coordinates.
            int dx = hostLocation[0] - sourceLocation[0];
            int dy = hostLocation[1] - sourceLocation[1];
            
            // Part of the source that lies behind the host
            Rect region = null;
            // Example: a host at x 100 and a source at x 40 give dx 60; with a host width of 300
            // and a source width of 320, the region spans 60 to 320, 260 px wide. With no overlap
            // the region stays null, nothing is captured and the state stays as it was.
            if (dx < this.source.getWidth() && dy < this.source.getHeight() && 
                dx + this.host.getWidth() > 0 && dy + this.host.getHeight() > 0) {
                int left = Math.max(0, dx);
                int top = Math.max(0, dy);
                int right = Math.min(this.source.getWidth(), dx + this.host.getWidth());
                int bottom = Math.min(this.source.getHeight(), dy + this.host.getHeight());
                region = new Rect(left, top, right, bottom);
            }
            
            if (region != null) {
                int regionWidth = region.width();
                int regionHeight = region.height();
                
                if (regionWidth > 0 && regionHeight > 0) {
                    // Example: 260 by 80 at 0.25 gives 65 by 20. Math.max keeps each side at least
                    // 1 px, since a 3 px side would round down to 0.
                    int smallWidth = Math.max(1, (int) (regionWidth * this.blurDownsample));
                    int smallHeight = Math.max(1, (int) (regionHeight * this.blurDownsample));
                    
                    Bitmap smallBitmap = this.blurredBitmap;
                    // The capture bitmap is reused while the size is unchanged, cleared before
                    // each capture, and recycled on resize.
                    if (smallBitmap == null || smallBitmap.getWidth() != smallWidth || smallBitmap.getHeight() != smallHeight) {
                        if (this.blurredBitmap != null) {
                            this.blurredBitmap.recycle();
                        }
                        smallBitmap = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
                        this.blurredBitmap = smallBitmap;
                    }
                    
                    long drawStartTime = System.currentTimeMillis();
                    // Clearing first keeps leftovers from the previous capture out of both the
                    // picture and the coverage count wherever the source draws nothing.
                    smallBitmap.eraseColor(Color.TRANSPARENT);
                    Canvas tempCanvas = new Canvas(smallBitmap);
                    // Scaling and then translating maps the region's top-left corner to the bitmap
                    // origin at reduced size, so drawing the source fills the bitmap with just
                    // that region.
                    tempCanvas.scale((float) smallWidth / regionWidth, (float) smallHeight / regionHeight);
                    tempCanvas.translate(-region.left, -region.top);
                    this.source.draw(tempCanvas);
                    long drawCost = System.currentTimeMillis() - drawStartTime;
                    
                    // 计算覆盖率
                    float coverage = 0f;
                    Bitmap bmp = smallBitmap;
                    if (bmp != null) {
                        int bw = bmp.getWidth();
                        int bh = bmp.getHeight();
                        if (bw > 0 && bh > 0) {
                            int[] pixels = new int[bw * bh];
                            bmp.getPixels(pixels, 0, bw, 0, 0, bw, bh);
                            int opaqueCount = 0;
                            // The alpha byte is the top 8 bits, so any pixel that is not fully
                            // transparent counts, however faint.
                            for (int pixel : pixels) {
                                if ((pixel >>> 24) > 0) opaqueCount++;
                            }
                            coverage = (float) opaqueCount / pixels.length;
                        }
                    }
                    
                    // At least 2% of the pixels must be drawn, for example 26 of the 1300 pixels
                    // in a 65 by 20 capture; below that the part of the source behind the card is
                    // treated as empty.
                    if (coverage >= 0.02f) {
                        if (Build.VERSION.SDK_INT >= 31 && isHardwareAccelerated()) {
                            // The unblurred capture is kept here; the RenderEffect set further
                            // down blurs the whole view instead.
                            this.liveBitmap = smallBitmap;
                        } else {
                            // Software blur when RenderEffect cannot be used
                            Bitmap bmp2 = smallBitmap;
                            int bw = bmp2.getWidth();
                            int bh = bmp2.getHeight();
                            if (bw > 0 && bh > 0) {
                                int[] pixels = new int[bw * bh];
                                bmp2.getPixels(pixels, 0, bw, 0, 0, bw, bh);
                                int[] temp = new int[bw * bh];
                                // Each pass calls boxBlurPass twice, once with true and once with
                                // false, alternating between pixels and temp so that the result
                                // ends up in pixels. The blurred copy is a new bitmap, so the
                                // capture buffer stays free for reuse.
                                for (int pass = 0; pass < 3; pass++) {
                                    BoxBlur.boxBlurPass(pixels, temp, bw, bh, true);
                                    BoxBlur.boxBlurPass(temp, pixels, bw, bh, false);
                                }
                                Bitmap blurred = Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888);
                                Intrinsics.checkNotNullExpressionValue(blurred, "createBitmap(...)");
                                this.liveBitmap = blurred;
                            } else {
                                this.liveBitmap = bmp2;
                            }
                        }
                        boolean gpu = Build.VERSION.SDK_INT >= 31 && isHardwareAccelerated();
                        Log.d("LGGlass",
                                "LIVE coverage=" + coverage + " rect=" + region + " blur=" + smallWidth + "x" + smallHeight
                                + " draw=" + drawCost + "ms gpu=" + gpu);
                        this.state = GlassState.LIVE;
                    } else {
                        int srcW = this.source.getWidth();
                        int srcH = this.source.getHeight();
                        int hostW = this.host.getWidth();
                        int hostH = this.host.getHeight();
                        Log.d("LGGlass",
                                "FALLBACK coverage=" + coverage + " rect=" + region + " src=" + srcW + "x" + srcH
                                + " host=" + hostW + "x" + hostH);
                        this.state = GlassState.FALLBACK;
                    }
                }
            }
            // Measures the whole capture, including the region and coverage work, and feeds the 55
            // ms check above; it is stored even when no region overlapped.
            this.captureCostMs = System.currentTimeMillis() - startTime;
        }

        RectF rect = new RectF(0f, 0f, getWidth(), getHeight());
        if (this.state == GlassState.LIVE) {
            Bitmap bmp = this.liveBitmap;
            if (bmp != null) {
                // A null source rect stretches the small capture over the whole view, scaling it
                // up with the filtering set on bitmapPaint.
                canvas.drawBitmap(bmp, null, rect, this.bitmapPaint);
            }
            canvas.drawRect(rect, this.tintPaint);
            
            boolean hasEffect = Build.VERSION.SDK_INT >= 31 && isHardwareAccelerated();
            // Example: at density 3 the radius is 45 px. If createBlurEffect throws, the flag
            // drops back to false and a null effect is set, so the next LIVE draw tries again.
            if (hasEffect != this.hardwareEffectOn) {
                this.hardwareEffectOn = hasEffect;
                if (Build.VERSION.SDK_INT >= 31) {
                    RenderEffect effect = null;
                    if (hasEffect) {
                        try {
                            float radius = 15.0f * getResources().getDisplayMetrics().density;
                            effect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP);
                        } catch (Throwable e) {
                            Log.w("LGGlass",
                                    "RenderEffect \u4e0d\u53ef\u7528\uff0c\u56de\u9000 CPU \u76d2\u5f0f\u6a21\u7cca: "
                                    + e.getMessage());
                            this.hardwareEffectOn = false;
                        }
                    }
                    setRenderEffect(effect);
                }
            }
        } else {
            // Any state other than LIVE, PENDING included, drops the GPU blur and paints a
            // top-to-bottom gradient from HIGHLIGHT_COLOR to RIM_COLOR with the tiled grain over
            // it.
            clearRenderEffect();
            this.gradientPaint.setShader(new LinearGradient(0f, 0f, 0f, getHeight(),
                    GlassColors.HIGHLIGHT_COLOR, GlassColors.RIM_COLOR, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, this.gradientPaint);
            canvas.drawRect(rect, this.noisePaint);
        }

        // A one-shot capture ends here once it has a result; while the state is still PENDING the
        // flags stay set, so the next eligible draw tries again.
        if (this.pendingReset && (this.state == GlassState.LIVE || this.state == GlassState.FALLBACK)) {
            this.pendingReset = false;
            this.hasLiveBlur = false;
            this.needsCapture = false;
            return;
        }

        // Continuous mode only: while paused, or outside that mode, no further frames or retries
        // are requested.
        if (!this.hasLiveBlur || this.activityPaused) return;

        if (this.state == GlassState.FALLBACK) {
            if (!this.retryScheduled) {
                this.retryScheduled = true;
                // Posts a ShowCardRunnable of kind 15 for this view after 2000 ms, one at a time.
                postDelayed(new ShowCardRunnable(15, this), 2000);
            }
        } else if (this.needsCapture) {
            // A capture that is still requested but was held back by the interval gets another
            // frame, so the check runs again on the next animation frame.
            postInvalidateOnAnimation();
        }
    }
}
