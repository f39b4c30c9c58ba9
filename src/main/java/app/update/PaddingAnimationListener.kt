/*
 * Animates the bottom padding of the activity binding's paddedContainer, while left and top stay 0
 * and right stays at the fixed paddingRight.
 */
package app.update

import android.animation.ValueAnimator
import cn.evralin.pan.MainActivity

/**
 * 1. 定义[属性动画][ValueAnimator.AnimatorUpdateListener]接口，实时更新[activity]中控件的内边距
 */
internal class PaddingAnimationListener(
    private val activity: MainActivity,
    private val paddingRight: Int,
    private val animator: ValueAnimator,
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * The bottom value is read from the constructor's animator and must be an Int.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) =
        activity.getBinding().paddedContainer.setPadding(0, 0, paddingRight, this@PaddingAnimationListener.animator.animatedValue as Int)
}
