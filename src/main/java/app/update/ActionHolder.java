/*
 * Adapts a HideViewAction to a spring or fling animation's end callback, so the card is hidden and
 * its callback runs whenever the animation stops, finished or canceled.
 */
package app.update;

import androidx.dynamicanimation.animation.DynamicAnimation;

public final class ActionHolder implements DynamicAnimation.OnAnimationEndListener {
    public final HideViewAction inner;

    public ActionHolder(HideViewAction inner) {
        this.inner = inner;
    }

    @Override
    public final void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        inner.invoke();
    }
}
