package app.update;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Applies an Int animator's value as a size: kind 0 the card's height, kind 1 the progress bar's
 * width. The value is read from the animator passed to the constructor.
 */
public final class SizeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final DownloadCard card;
    public final ValueAnimator animator;
    public final int kind;

    public SizeUpdateListener(DownloadCard card, ValueAnimator animator, int kind) {
        this.card = card;
        this.animator = animator;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Reads the animator given to the constructor, not the animation argument, so the value
        // always comes from that animator.
        int value = ((Integer) this.animator.getAnimatedValue()).intValue();
        View view = this.kind == 0 ? card.cardView : card.progressBar;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view with no layout params has no parent to size it, so the update is skipped rather
        // than creating params.
        if (lp == null) {
            return;
        }
        if (this.kind == 0) {
            lp.height = value;
        } else {
            lp.width = value;
        }
        // Setting the params field alone does not re-measure the view; requestLayout makes the new
        // size take effect.
        view.requestLayout();
    }
}
