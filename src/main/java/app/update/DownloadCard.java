/*
 * Builds one floating card entirely in code and drives its life. The card is hidden off to the
 * side at construction, slid in by show, fed text and bar width by updateProgress, switched to the
 * finished layout by showCompleted, slid out by dismiss, and stripped of its backdrop bitmaps by
 * releaseBitmaps. The constructor clamps width and heights against the screen. animateWidth
 * records the widest bar target in peakWidth, and callers take the larger of that and the card's
 * width as the bar's full length. Other tasks find cards by taskId and change state, text and
 * visibility directly through the public fields.
 */
package app.update;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import A0.ClipOutlineProvider;
import O0.CloseClickListener;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import app.tasks.ShowCardRunnable;
import app.text.TextJoiner;
import com.google.android.material.card.MaterialCardView;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Floating download-progress card with a frosted-glass backdrop. The state field starts at 0,
 * becomes 1 in showCompleted, and becomes 2 when a cancel or failure message arrives.
 */
public final class DownloadCard {
    /**
     * Root view of the card; CardRemovalLambda removes exactly this view from the host's
     * container.
     */
    public final MaterialCardView cardView;
    public final TextView nameText;
    public final TextView sizeText;
    public final TextView remainingText;
    /**
     * Holds the size line and the remaining-time line while a task runs; showCompleted and the
     * failure path in CardStatusTask hide it and show completedLayout instead.
     */
    public final LinearLayout detailLayout;
    public final LinearLayout completedLayout;
    public final ImageView closeButton;
    /**
     * Starts as the green done label; the failure path rewrites its text, color and size, and
     * showCompleted puts all three back.
     */
    public final TextView doneText;
    public final TextView pathText;
    /**
     * A plain colored view whose layout width is the bar length; animateWidth reads that width as
     * its start value.
     */
    public final View progressBar;
    public final FrostedGlassView backdrop;
    /**
     * UpsertCardTask sets this for cards it creates, keyed by that card's task ID.
     */
    public DelayedActivityTask dismissListener;
    /**
     * Keeps the last height animation started by showCompleted, so a later call can cancel it
     * before starting another.
     */
    public ValueAnimator heightAnimator;
    public long taskId;
    /**
     * Full path passed to showCompleted; only the displayed copy is shortened.
     */
    public String savePath = "";
    /**
     * Clamped width plus the 8 dp shadow padding; used as the off-screen X offset for the starting
     * position, for show and for dismiss.
     */
    public int cardWidth;
    /**
     * Only ever grows, because animateWidth raises it to any larger target; it then joins the
     * card's width in choosing the bar's full length.
     */
    public int peakWidth;
    /**
     * 104 dp capped at the clamped height; showCompleted and the failure path animate the card
     * from its starting height to this value.
     */
    public final int collapsedHeight;
    /**
     * 14 dp, used for the card corners and the edge overlay.
     */
    public final float cornerRadius;
    public int state;

    public DownloadCard(Context context, int width, int height, FrameLayout backdropRoot) {
        // backdropRoot must be non-null; the check throws before any view is built.
        Intrinsics.checkNotNullParameter(backdropRoot, "backdropSource");
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float radius = 14.0f * density;
        this.cornerRadius = radius;
        
        int screenWidth = displayMetrics.widthPixels;
        // Width ends as the smallest of the request, two thirds of the screen width and the 4.5 cm
        // cap. For example, on a 1080 px screen with xdpi 420 the limits are 720 and round(744.09)
        // = 744, so an 800 px request becomes 720.
        int widthLimit = (screenWidth * 2) / 3;
        // Physical size caps: 4.5 cm wide, 2 cm tall.
        float widthCap = (displayMetrics.xdpi * 4.5f) / 2.54f;
        // Math.round would quietly return 0 for NaN, so a NaN dpi throws instead of producing a
        // zero-size cap.
        if (Float.isNaN(widthCap)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        int maxWidth = Math.round(widthCap);
        float heightCap = (displayMetrics.ydpi * 2.0f) / 2.54f;
        if (Float.isNaN(heightCap)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        int maxHeight = Math.round(heightCap);
        if (width > widthLimit) {
            width = widthLimit;
        }
        if (width > maxWidth) {
            width = maxWidth;
        }
        // Height is only capped, never raised. With ydpi 420 the cap is round(330.71) = 331 px,
        // and it bounds both card heights below.
        if (height > maxHeight) {
            height = maxHeight;
        }
        
        // The int casts truncate. With density 2.625, collapsedH is 273 and expandedH is (int)
        // 225.75 = 225, and each is then cut to the clamped height.
        int collapsedH = (int) (104 * density);
        if (collapsedH > height) {
            collapsedH = height;
        }
        this.collapsedHeight = collapsedH;
        int expandedH = (int) (86 * density);
        if (expandedH > height) {
            expandedH = height;
        }

        // The same 8 dp serves as card elevation and as content bottom padding, and is added to
        // cardWidth. At density 2.625 it is 21 px, so a 720 px card gets a cardWidth of 741.
        float shadowPadding = 8 * density;
        int shadowPaddingPx = (int) shadowPadding;
        this.cardWidth = width + shadowPaddingPx;
        int startCollapsedWidth = this.cardWidth;

        MaterialCardView card = new MaterialCardView(context);
        card.setId(View.generateViewId());
        // The card body is transparent, so what shows is the frosted view and the overlays inside
        // clipLayout.
        card.setCardBackgroundColor(Color.TRANSPARENT);
        card.setRadius(radius);
        card.setCardElevation(shadowPadding);
        card.setStrokeWidth((int) (1.0f * density));
        card.setStrokeColor(GlassColors.DEFAULT_SHADOW_COLOR);
        card.setClickable(true);
        card.setOnClickListener(new ClickDispatcher(this, 0, context));
        
        // The layout width excludes the shadow padding, and the card starts at expandedH rather
        // than collapsedHeight.
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(width, expandedH);
        lp.bottomMargin = (int) (16 * density);
        int topMargin = (int) (6 * density);
        lp.topMargin = topMargin;
        card.setLayoutParams(lp);
        
        // Shifted right by a full cardWidth and invisible, so the card holds its slot in layout
        // but draws nothing until show is called.
        card.setTranslationX(startCollapsedWidth);
        card.setVisibility(View.INVISIBLE);
        this.cardView = card;

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int contentPaddingH = (int) (12 * density);
        int contentPaddingV = (int) (10 * density);
        // The bottom padding uses the 8 dp shadow padding instead of the 10 dp vertical padding.
        contentLayout.setPadding(contentPaddingH, contentPaddingV, contentPaddingH, shadowPaddingPx);
        
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        
        TextView nameTv = new TextView(context);
        nameTv.setTextSize(13.0f);
        nameTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        nameTv.setTextColor(Color.parseColor("#333333"));
        // A marquee scrolls only while the view is selected, so setSelected(true) starts it, and
        // -1 repeats it without end.
        nameTv.setSingleLine(true);
        nameTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameTv.setSelected(true);
        nameTv.setMarqueeRepeatLimit(-1);
        // Zero width with weight 1 lets the name take all the row space left beside the 18 dp
        // close icon.
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        nameTv.setLayoutParams(nameLp);
        this.nameText = nameTv;
        
        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        int closeSize = (int) (18 * density);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(closeSize, closeSize);
        // The close icon reuses the 6 dp top margin as its start margin.
        closeLp.setMarginStart(topMargin);
        closeIcon.setLayoutParams(closeLp);
        closeIcon.setBackgroundColor(Color.TRANSPARENT);
        closeIcon.setColorFilter(Color.parseColor("#8A8A8A"));
        closeIcon.setOnClickListener(new CloseClickListener(4, this));
        this.closeButton = closeIcon;
        
        topRow.addView(this.nameText);
        topRow.addView(this.closeButton);
        
        LinearLayout detailLayout = new LinearLayout(context);
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        this.detailLayout = detailLayout;
        
        TextView sizeTv = new TextView(context);
        sizeTv.setTextSize(10.5f);
        sizeTv.setTextColor(Color.parseColor("#777777"));
        sizeTv.setMaxLines(1);
        sizeTv.setEllipsize(TextUtils.TruncateAt.END);
        this.sizeText = sizeTv;
        
        TextView remainingTv = new TextView(context);
        remainingTv.setTextSize(9.5f);
        remainingTv.setTextColor(Color.parseColor("#999999"));
        // Stays hidden until updateProgress has a known total and a positive remaining time.
        remainingTv.setVisibility(View.GONE);
        remainingTv.setMaxLines(1);
        remainingTv.setEllipsize(TextUtils.TruncateAt.END);
        this.remainingText = remainingTv;
        
        detailLayout.addView(this.sizeText);
        detailLayout.addView(this.remainingText);
        
        LinearLayout completedLayout = new LinearLayout(context);
        completedLayout.setOrientation(LinearLayout.VERTICAL);
        // Stays hidden until showCompleted or the failure path switches to it.
        completedLayout.setVisibility(View.GONE);
        this.completedLayout = completedLayout;
        
        TextView doneTv = new TextView(context);
        doneTv.setTextSize(13.0f);
        doneTv.setTypeface(Typeface.DEFAULT_BOLD);
        doneTv.setTextColor(Color.parseColor("#2E7D32"));
        doneTv.setText("✔ 下载完成");
        this.doneText = doneTv;
        
        TextView pathTv = new TextView(context);
        pathTv.setTextSize(10.0f);
        pathTv.setTextColor(Color.parseColor("#999999"));
        pathTv.setPadding(0, (int) (1 * density), 0, 0);
        // The path, or an error message, gets up to two lines and ends with an ellipsis.
        pathTv.setMaxLines(2);
        pathTv.setEllipsize(TextUtils.TruncateAt.END);
        this.pathText = pathTv;
        
        this.completedLayout.addView(this.doneText);
        this.completedLayout.addView(this.pathText);
        
        View progressView = new View(context);
        progressView.setId(View.generateViewId());
        progressView.setBackgroundColor(Color.parseColor("#90CAF9"));
        int progH = (int) (3.0f * density);
        // The bar starts 0 wide. The identical params passed to addView further down replace
        // these.
        progressView.setLayoutParams(new LinearLayout.LayoutParams(0, progH));
        this.progressBar = progressView;

        contentLayout.addView(topRow);
        
        View spacer1 = new View(context);
        spacer1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (4 * density)));
        contentLayout.addView(spacer1);
        
        contentLayout.addView(this.detailLayout);
        contentLayout.addView(this.completedLayout);
        
        View spacer2 = new View(context);
        // A zero-height spacer with weight 1 takes all spare height, so the bar sits at the bottom
        // whichever inner layout is shown.
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        contentLayout.addView(spacer2);
        
        contentLayout.addView(this.progressBar, new LinearLayout.LayoutParams(0, progH));
        
        FrameLayout clipLayout = new FrameLayout(context);
        clipLayout.setOutlineProvider(new ClipOutlineProvider(1, this));
        // The frame is clipped to the outline its provider sets, so the backdrop and overlays
        // inside follow that shape.
        clipLayout.setClipToOutline(true);
        
        // The backdrop gets the source root and this card's own view.
        FrostedGlassView frostedGlassView = new FrostedGlassView(context, backdropRoot, this.cardView);
        this.backdrop = frostedGlassView;
        // Index 0 keeps the frosted backdrop beneath the content and beneath both overlays added
        // after it.
        clipLayout.addView(frostedGlassView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        clipLayout.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        View edgeOverlay = new View(context);
        GradientDrawable edgeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GlassColors.EDGE_COLORS);
        edgeDrawable.setCornerRadius(radius);
        edgeDrawable.setStroke((int) (1 * density), GlassColors.SHADOW_COLOR);
        edgeOverlay.setBackground(edgeDrawable);
        // The overlays take neither clicks nor focus, so taps reach the card's own click listener.
        edgeOverlay.setClickable(false);
        edgeOverlay.setFocusable(false);
        clipLayout.addView(edgeOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        View sheenOverlay = new View(context);
        GradientDrawable sheenDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GlassColors.SHEEN_COLORS);
        sheenOverlay.setBackground(sheenDrawable);
        sheenOverlay.setClickable(false);
        sheenOverlay.setFocusable(false);
        // A 16 dp sheen sits on the top edge only.
        clipLayout.addView(sheenOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (16 * density), Gravity.TOP));
        
        // All layers go into this one clipped frame, which is the card's only child in the code
        // here.
        this.cardView.addView(clipLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Uses binary units, with one decimal for KB and MB and two for GB. For example, 1023 gives
     * "1023 B", 1536 gives "1.5 KB" and 5368709120 gives "5.00 GB". Negative input falls into the
     * bytes case. String.format uses the default locale, so the decimal mark can be a comma.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1048576L) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1073741824L) {
            return String.format("%.1f MB", bytes / 1048576.0);
        }
        return String.format("%.2f GB", bytes / 1073741824.0);
    }

    /**
     * KB/s shows no decimals and MB/s is the largest unit. For example, 1536000 gives "1500 KB/s"
     * and 2097152 gives "2.0 MB/s".
     */
    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024L) {
            return bytesPerSecond + " B/s";
        }
        if (bytesPerSecond < 1048576L) {
            return String.format("%.0f KB/s", bytesPerSecond / 1024.0);
        }
        return String.format("%.1f MB/s", bytesPerSecond / 1048576.0);
    }

    /**
     * Remaining time in seconds as whole units, dropping seconds once hours show. For example, 45
     * gives "45秒", 200 gives "3分20秒" and 3900 gives "1小时5分".
     */
    public static String formatDuration(long seconds) {
        // Negative input is printed unchanged, so -5 gives "-5秒".
        if (seconds < 60L) {
            return seconds + "秒";
        }
        if (seconds < 3600L) {
            return (seconds / 60L) + "分" + (seconds % 60L) + "秒";
        }
        return (seconds / 3600L) + "小时" + ((seconds % 3600L) / 60L) + "分";
    }

    /**
     * Text of a download's or an upload's progress notice: "p% · done / total · speed · 剩余 ETA", or
     * "done · speed" while the total is unknown.
     */
    public static String formatProgress(int percent, long done, long total, long speed, long eta) {
        // A total of 0 or less counts as unknown. Percent and eta are then ignored, and a negative
        // done count shows as 0. For example, 40, 4096, 10240, 2048, 3 gives "40% · 4.0 KB / 10.0
        // KB · 2 KB/s · 剩余 3秒".
        boolean unknownTotal = total <= 0L;
        StringBuilder text = new StringBuilder();
        if (!unknownTotal) {
            text.append(percent).append("% · ").append(formatSize(done)).append(" / ").append(formatSize(total));
        } else {
            text.append(formatSize(Math.max(done, 0L)));
        }
        text.append(" · ").append(formatSpeed(speed));
        if (!unknownTotal && eta > 0L) {
            text.append(" · 剩余 ").append(formatDuration(eta));
        }
        return text.toString();
    }

    /**
     * Resets the card to transparent, 96% scale and 40% of cardWidth to the right (296.4 px when
     * cardWidth is 741), makes it visible, then posts ShowCardRunnable to run after the current
     * message.
     */
    public final void show() {
        View cardView = this.cardView;
        cardView.setAlpha(0.0f);
        cardView.setScaleX(0.96f);
        cardView.setScaleY(0.96f);
        cardView.setTranslationX(cardWidth * 0.4f);
        cardView.setVisibility(View.VISIBLE);
        cardView.post(new ShowCardRunnable(12, this));
    }

    /**
     * onDismissed is wrapped in HideViewAction and attached to the spring, so it is tied to the
     * spring ending, not to the 300 ms fade and shrink running beside it.
     */
    public final void dismiss(Function0 onDismissed) {
        animateTranslationX(cardWidth, new HideViewAction(this, onDismissed));
        cardView.animate().alpha(0.0f).scaleX(0.97f).scaleY(0.97f).setDuration(300L)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Animates the bar from its current layout width to target over 200 ms. An equal target
     * returns at once and starts nothing.
     */
    public final void animateWidth(int target) {
        int width = progressBar.getLayoutParams().width;
        if (width == target) {
            return;
        }
        // peakWidth only rises here, so emptying a bar that was filled, as the failure path does,
        // keeps the earlier high value.
        if (target > peakWidth) {
            peakWidth = target;
        }
        ValueAnimator animator = ValueAnimator.ofInt(width, target);
        animator.setDuration(200L);
        animator.addUpdateListener(new SizeUpdateListener(this, animator, 1));
        animator.start();
    }

    public final void releaseBitmaps() {
        FrostedGlassView backdrop = this.backdrop;
        // The backdrop is marked released and its updates cancelled before either bitmap is
        // recycled. Both fields are nulled afterwards, so a second call recycles nothing.
        backdrop.released = true;
        backdrop.hasLiveBlur = false;
        backdrop.pendingReset = false;
        backdrop.cancelUpdates();
        Bitmap captureBitmap = backdrop.blurredBitmap;
        if (captureBitmap != null) {
            captureBitmap.recycle();
        }
        Bitmap blurBitmap = backdrop.liveBitmap;
        if (blurBitmap != null) {
            blurBitmap.recycle();
        }
        backdrop.blurredBitmap = null;
        backdrop.liveBitmap = null;
    }

    public final void showCompleted(String savePath) {
        // The full path is stored before the displayed copy is shortened further down.
        state = 1;
        this.savePath = savePath;
        View cardView = this.cardView;
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        // Height changes only when params exist and differ from collapsedHeight. Any running
        // height animation is cancelled first, so only the new one drives the height.
        if (layoutParams != null) {
            int height = layoutParams.height;
            int targetHeight = this.collapsedHeight;
            if (height != targetHeight) {
                ValueAnimator running = this.heightAnimator;
                if (running != null) {
                    running.cancel();
                }
                ValueAnimator animator = ValueAnimator.ofInt(layoutParams.height, targetHeight);
                animator.setDuration(200L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new SizeUpdateListener(this, animator, 0));
                animator.start();
                this.heightAnimator = animator;
            }
        }
        detailLayout.setVisibility(View.GONE);
        completedLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        nameText.setTextColor(Color.parseColor("#333333"));
        doneText.setTextColor(Color.parseColor("#2E7D32"));
        doneText.setText("✔ 下载完成");
        pathText.setVisibility(View.VISIBLE);
        // Show the path starting at the app's download folder when present.
        int folderIndex = savePath.indexOf("/Download/EvralinCloudStorage");
        if (folderIndex >= 0) {
            savePath = savePath.substring(folderIndex);
        }
        pathText.setText(savePath);
        pathText.setTextColor(Color.parseColor("#999999"));
        // The bar fills to the larger of the card's width and peakWidth. If both are 0, as before
        // the first layout, the bar is left as it is.
        int max = Math.max(cardView.getWidth(), peakWidth);
        if (max > 0) {
            animateWidth(max);
        }
        // Clears the same four backdrop flags and redraws, as the failure path in CardStatusTask
        // does.
        FrostedGlassView backdrop = this.backdrop;
        backdrop.hasLiveBlur = false;
        backdrop.pendingReset = false;
        backdrop.needsCapture = false;
        backdrop.retryScheduled = false;
        backdrop.invalidate();
    }

    /**
     * Each call starts a new spring with stiffness 350 and damping ratio 0.8. Below 1 the card can
     * overshoot slightly before settling. A null endAction adds no end listener.
     */
    public final void animateTranslationX(float target, HideViewAction endAction) {
        DynamicAnimation.ViewProperty property = DynamicAnimation.TRANSLATION_X;
        SpringAnimation spring = new SpringAnimation(cardView, property, target);
        spring.getSpring().setStiffness(350.0f);
        spring.getSpring().setDampingRatio(0.8f);
        if (endAction != null) {
            ActionHolder listener = new ActionHolder(endAction);
            spring.addEndListener(listener);
        }
        spring.start();
    }

    public final void updateProgress(int progress, long bytesDone, long totalBytes, long speed, long remainingTime) {
        TextView sizeText = this.sizeText;
        String text;
        // A total of 0 or less is unknown: only the done size and speed show, the remaining-time
        // line hides, and the bar empties below. With a known total, the remaining time goes on
        // its own line instead of inline as in formatProgress.
        if (totalBytes > 0L) {
            String doneText = formatSize(bytesDone);
            String totalText = formatSize(totalBytes);
            String speedText = formatSpeed(speed);
            text = TextJoiner.join(new StringBuilder().append(progress).append("% · ").append(doneText).append(" / ").append(totalText),
                    " · ", speedText);
        } else {
            text = formatSize(bytesDone) + " · " + formatSpeed(speed);
        }
        sizeText.setText(text);
        TextView remainingText = this.remainingText;
        if (totalBytes > 0L && remainingTime > 0L) {
            remainingText.setVisibility(View.VISIBLE);
            remainingText.setText("剩余 " + formatDuration(remainingTime));
        } else {
            remainingText.setVisibility(View.GONE);
        }
        // The bar length is progress percent of the larger of card width and peakWidth, kept
        // within 0..max. For example, 50 with max 300 gives 150, and 130 is cut to 300. Nothing
        // animates while max is 0.
        int max = Math.max(cardView.getWidth(), peakWidth);
        if (max > 0 && totalBytes > 0L) {
            animateWidth(RangesKt.coerceIn((int) (progress / 100.0f * max), 0, max));
            return;
        }
        // An unknown total empties the bar rather than leaving the last length in place.
        if (max > 0) {
            animateWidth(0);
        }
    }
}
