/*
 * Draws a pill-shaped glass indicator that wobbles with its own horizontal motion and eases into a
 * pressed look. setTranslationX turns successive positions into a smoothed velocity and a 0..1
 * drag factor, and setPressedVisual sets a press target. onDraw advances three damped springs
 * (stretch toward the drag factor, a sideways body offset toward the trailing side, and press
 * toward its target), then scales, shifts and shades the pill from them. onSizeChanged rebuilds
 * the shadow bitmap and the gradient shaders, which are laid out around the view's center. Drawing
 * keeps rescheduling itself until every spring settles.
 */
package cn.evralin.pan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

public final class LiquidIndicatorView extends View {
    /**
     * True while a frame chain is scheduled; the setters use it to avoid starting a second chain,
     * and onDraw clears it when the springs settle or the view has no size.
     */
    public boolean animating;
    public final RectF clipRect;
    public final float density;
    public final float dampingOffset;
    public final float dampingPress;
    public final float dampingX;
    public final Paint fillPaint;
    public final Paint glossPaint;
    public final Paint highlightPaint;
    public final Path indicatorPath;
    public long lastFrameTime;
    public float lastTranslationX;
    public long lastTranslationTime;
    public float offsetVelocity;
    public final RectF pathBounds;
    public float pressVelocity;
    public final float radius;
    /**
     * 5 dp of room on each side of the shadow bitmap, twice the 2.5 dp blur radius, so the blur
     * fits inside it.
     */
    public final float shadowPadding;
    public final Paint shadowPaint;
    public Bitmap shadowBitmap;
    public final Paint shadePaint;
    public final float springStiffnessOffset;
    public final float springStiffnessPress;
    public final float springStiffnessX;
    public final Paint strokePaint;
    public float direction;
    public float dragVelocity;
    public float offsetX;
    public float pressAmount;
    public float pressTarget;
    public float stretch;
    public float stretchVelocity;
    public float dragFactor;
    public long lastTouchTime;

    public LiquidIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        this.direction = 1.0f;
        this.density = context.getResources().getDisplayMetrics().density;
        this.springStiffnessX = 260.0f;
        this.dampingX = 22.0f;
        this.springStiffnessPress = 420.0f;
        this.dampingPress = 32.0f;
        this.springStiffnessOffset = 200.0f;
        this.dampingOffset = 18.0f;
        this.radius = 6.5f * this.density;
        this.indicatorPath = new Path();
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.1f * this.density);
        strokePaint.setColor(Color.argb(102, 255, 255, 255));
        this.strokePaint = strokePaint;
        this.glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(64, 26, 58, 92));
        shadowPaint.setMaskFilter(new BlurMaskFilter(2.5f * this.density, BlurMaskFilter.Blur.NORMAL));
        this.shadowPaint = shadowPaint;
        this.pathBounds = new RectF();
        this.clipRect = new RectF();
        this.shadowPadding = this.density * 5.0f;
    }

    /**
     * Rebuilds a stadium centered on the origin: half-circles of radius height/2 at both ends,
     * joined by straight top and bottom edges. For example, a 100×40 view gives a top edge from x
     * -30 to 30, a right arc in the box x 10..50 and a left arc in x -50..-10. Callers translate
     * to the view center first.
     */
    public final void buildIndicatorPath() {
        float halfHeight = getHeight() / 2.0f;
        float left = -getWidth() / 2.0f;
        float right = getWidth() / 2.0f;
        float top = -getHeight() / 2.0f;
        float bottom = getHeight() / 2.0f;
        Path path = indicatorPath;
        path.reset();
        path.moveTo(left + halfHeight, top);
        RectF rect = pathBounds;
        float f = 2 * halfHeight;
        rect.set(right - f, top, right, bottom);
        path.arcTo(rect, -90.0f, 180.0f);
        rect.set(left, top, f + left, bottom);
        path.arcTo(rect, 90.0f, 180.0f);
        path.close();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            this.animating = false;
            return;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        long j = this.lastFrameTime;
        // Frame time in seconds: 1/60 s on the first frame, otherwise clamped to 1/120..1/30 s, so
        // a stall cannot push the springs far in one step.
        float clampFloat = RangesKt.coerceIn((j == 0 ? 0.016666668f : ((float) (uptimeMillis - j)) / 1000.0f), 0.008333334f, 0.033333335f);
        this.lastFrameTime = uptimeMillis;
        // The frame is split into 1 to 4 equal substeps of about 1/90 s or less. For example, 25
        // ms gives 2.25, rounded up to 3 substeps of 8.33 ms, and the 1/60 s default gives 2.
        int clampInt = RangesKt.coerceIn((int) ((float) Math.ceil(clampFloat / 0.011111111f)), 1, 4);
        float f = clampFloat / clampInt;
        // With no translation for over 90 ms, the stretch target drops to 0 and velocity smoothing
        // restarts from rest.
        if (uptimeMillis - this.lastTouchTime > 90) {
            this.dragFactor = 0.0f;
            this.dragVelocity = 0.0f;
        }
        int i2 = 0;
        float f2;
        while (true) {
            f2 = this.radius;
            if (i2 >= clampInt) {
                break;
            }
            // Semi-implicit Euler: velocity gains (-k·(value - target) - c·velocity)·dt, then the
            // value moves by the new velocity·dt; stretch follows dragFactor with k 260, c 22.
            float f3 = this.stretchVelocity + (((-this.springStiffnessX) * (this.stretch - this.dragFactor)) - (this.dampingX * this.stretchVelocity)) * f;
            this.stretchVelocity = f3;
            this.stretch += f3 * f;
            // Velocity is clamped to ±6 only after it has moved the value; stretch is kept in
            // 0..1.
            this.stretchVelocity = RangesKt.coerceIn(f3, -6.0f, 6.0f);
            this.stretch = RangesKt.coerceIn(this.stretch, 0.0f, 1.0f);
            // The offset targets -direction·radius·stretch, so at full stretch while moving right
            // it sits one radius left, on the trailing side; it is kept within ±radius.
            float f4 = this.offsetVelocity + (((-this.springStiffnessOffset) * (this.offsetX - ((-this.direction) * f2 * this.stretch))) - (this.dampingOffset * this.offsetVelocity)) * f;
            this.offsetVelocity = f4;
            this.offsetX += f4 * f;
            this.offsetVelocity = RangesKt.coerceIn(f4, -6.0f, 6.0f);
            this.offsetX = RangesKt.coerceIn(this.offsetX, -f2, f2);
            // Press uses the stiffest spring (k 420, c 32); its velocity is not clamped, only
            // pressAmount is kept in 0..1.
            float f5 = this.pressVelocity + (((-this.springStiffnessPress) * (this.pressAmount - this.pressTarget)) - (this.dampingPress * this.pressVelocity)) * f;
            this.pressVelocity = f5;
            this.pressAmount += f5 * f;
            this.pressAmount = RangesKt.coerceIn(this.pressAmount, 0.0f, 1.0f);
            i2++;
        }
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        // Stretch widens and flattens the pill, and pressing squashes it: stretch 1 with no press
        // scales by 1.16 × 0.87, and full press with no stretch by 1.05 × 0.88.
        float f6 = 1.0f + (0.16f * this.stretch) + (0.05f * this.pressAmount);
        float f7 = 1.0f - (0.13f * this.stretch) - (0.12f * this.pressAmount);
        Bitmap bitmap = this.shadowBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // The shadow is drawn before the canvas moves, so it stays centered 1.6 dp below the
            // view center and ignores offset and scale.
            canvas.drawBitmap(bitmap, width - (bitmap.getWidth() / 2.0f), (height + (this.density * 1.6f)) - (bitmap.getHeight() / 2.0f), null);
        }
        canvas.save();
        canvas.translate(width, height);
        canvas.translate(this.offsetX, 0.0f);
        canvas.scale(f6, f7);
        buildIndicatorPath();
        Path path = indicatorPath;
        canvas.drawPath(path, fillPaint);
        canvas.save();
        canvas.clipPath(path);
        RectF rectF = clipRect;
        float f8 = 1.5f * f2;
        // The rectangle overhangs the view by 1.5 radii on each side. The highlight shift below is
        // at most 1.4 radii, because the offset stays within ±radius, so the rectangle still
        // covers the clipped pill.
        rectF.set(-(width + f8), -height, width + f8, height);
        canvas.drawRect(rectF, glossPaint);
        Paint paint = highlightPaint;
        paint.setAlpha(RangesKt.coerceIn((int) ((this.stretch * 190.0f) + 64.0f), 0, 255));
        canvas.translate((-this.offsetX) * 1.4f, 0.0f);
        canvas.drawRect(rectF, paint);
        canvas.restore();
        // Shade is skipped below 1% stretch. Scaling x by direction mirrors the gradient so its
        // dark edge lands on the trailing side, with alpha up to 70.
        if (this.stretch > 0.01f) {
            canvas.save();
            canvas.clipPath(path);
            canvas.scale(this.direction, 1.0f);
            Paint paint2 = shadePaint;
            paint2.setAlpha(RangesKt.coerceIn((int) (this.stretch * 70.0f), 0, 255));
            canvas.drawRect(rectF, paint2);
            canvas.restore();
        }
        canvas.drawPath(path, strokePaint);
        canvas.restore();
        // Frames are requested while any spring is away from rest. Once all settle, the chain
        // stops and lastFrameTime resets, so the next start uses the 1/60 s default.
        if (Math.abs(this.stretch) > 0.002f || Math.abs(this.stretchVelocity) > 0.4f || Math.abs(this.offsetX) > 0.2f || Math.abs(this.offsetVelocity) > 0.4f || Math.abs(this.pressAmount - this.pressTarget) > 0.002f || Math.abs(this.pressVelocity) > 0.4f) {
            postInvalidateOnAnimation();
        } else {
            this.animating = false;
            this.lastFrameTime = 0L;
        }
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        if (i <= 0 || i2 <= 0) {
            return;
        }
        float f = i;
        float f2 = f / 2.0f;
        float f3 = i2 / 2.0f;
        Bitmap bitmap = this.shadowBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        // The bitmap is the view size plus 5 dp on every side, at least 1×1; for example, a 200×60
        // px view at density 2 gets 220×80.
        float padding = 2 * this.shadowPadding;
        int width = (int) ((f + padding));
        int height = (int) (padding + i2);
        Bitmap shadow = Bitmap.createBitmap(width < 1 ? 1 : width, height < 1 ? 1 : height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(shadow, "createBitmap(...)");
        Canvas canvas = new Canvas(shadow);
        canvas.translate(shadow.getWidth() / 2.0f, shadow.getHeight() / 2.0f);
        buildIndicatorPath();
        canvas.drawPath(indicatorPath, shadowPaint);
        this.shadowBitmap = shadow;
        // The shaders use view-centered coordinates to match onDraw's translated canvas. The fill
        // runs top to bottom, the gloss fades over the top 14 dp, the highlight spans 90% of the
        // half-width either side, and the shade fades over 55% of the half-width from the left
        // edge.
        this.fillPaint.setShader(new LinearGradient(0.0f, -f3, 0.0f, f3, new int[]{Color.argb(255, 255, 255, 255), Color.argb(255, 247, 251, 255), Color.argb(255, 228, 241, 252)}, new float[]{0.0f, 0.55f, 1.0f}, Shader.TileMode.CLAMP));
        this.glossPaint.setShader(new LinearGradient(0.0f, -f3, 0.0f, (-f3) + (density * 14.0f), Color.argb(153, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        this.highlightPaint.setShader(new LinearGradient((-f2) * 0.9f, 0.0f, 0.9f * f2, 0.0f, new int[]{Color.TRANSPARENT, Color.argb(89, 255, 255, 255), Color.TRANSPARENT}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        this.shadePaint.setShader(new LinearGradient(-f2, 0.0f, (-f2) + (0.55f * f2), 0.0f, Color.argb(255, 26, 58, 92), Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    /**
     * Sets the press target to 1 or 0; a running chain only needs an invalidate, otherwise a new
     * chain is started.
     */
    public final void setPressedVisual(boolean z) {
        this.pressTarget = z ? 1.0f : 0.0f;
        if (this.animating) {
            invalidate();
            return;
        }
        this.animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void setTranslationX(float f) {
        long uptimeMillis = SystemClock.uptimeMillis();
        this.lastTouchTime = uptimeMillis;
        if (this.lastTranslationTime != 0) {
            // Elapsed time is capped at 120 ms so a long pause cannot make the velocity look tiny,
            // and counts at least 1 ms so two samples in one millisecond do not divide by zero.
            float min = RangesKt.coerceIn(uptimeMillis - this.lastTranslationTime, 1L, 120L) / 1000.0f;
            // Raw speed in px/s, smoothed with weight 0.45. For example, 10 px in 16 ms is 625
            // px/s, and from a previous 0 the smoothed value becomes 281.25.
            float f2 = (f - this.lastTranslationX) / min;
            float f3 = ((f2 - this.dragVelocity) * 0.45f) + this.dragVelocity;
            this.dragVelocity = f3;
            this.direction = f3 >= 0.0f ? 1.0f : -1.0f;
            // The drag factor is |velocity| over 1100 dp/s, capped at 1 and raised to 0.65, which
            // lifts slow drags: at density 2, 1100 px/s gives 0.5, then about 0.64.
            float f4 = this.density * 1100.0f;
            this.dragFactor = (float) Math.pow(RangesKt.coerceIn(Math.abs(this.dragVelocity) / f4, 0.0f, 1.0f), 0.65f);
        } else {
            this.dragVelocity = 0.0f;
            this.dragFactor = 0.0f;
        }
        this.lastTranslationX = f;
        this.lastTranslationTime = uptimeMillis;
        super.setTranslationX(f);
        if (this.animating) {
            invalidate();
        } else {
            this.animating = true;
            postInvalidateOnAnimation();
        }
    }
}
