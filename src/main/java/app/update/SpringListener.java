/*
 * Copies each indicator spring value onto the tab bar views held by JellyDockAnimator; the index
 * the animator gives each listener decides which property is set.
 */
package app.update;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;

public final class SpringListener implements DynamicAnimation.OnAnimationUpdateListener {
    public final int springIndex;
    public final JellyDockAnimator animator;

    public SpringListener(JellyDockAnimator jellyDockAnimator, int i) {
        this.springIndex = i;
        this.animator = jellyDockAnimator;
    }

    @Override
    public final void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
        switch (this.springIndex) {
            // Index 0, the indicator scale spring, scales every icon evenly on both axes.
            case 0:
                for (Object icon : animator.tabIcons) {
                    ((View) icon).setScaleX(value);
                    ((View) icon).setScaleY(value);
                }
                return;
            // Index 1, the width spring, scales each tab horizontally only.
            case 1:
                for (Object tab : animator.tabs) {
                    ((View) tab).setScaleX(value);
                }
                return;
            // Index 2, the alpha spring, and any other index set the icons' opacity; a non-View
            // element in either list makes the cast throw a ClassCastException.
            default:
                for (Object icon : animator.tabIcons) {
                    ((View) icon).setAlpha(value);
                }
                return;
        }
    }
}
