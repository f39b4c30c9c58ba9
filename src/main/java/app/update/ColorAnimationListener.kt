/*
 * Copies an animator's current Int value onto a view on every frame. A TextView gets it as its
 * text color, an ImageView gets it as a color filter tint, and any other view is left unchanged.
 */
package app.update

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.evralin.pan.MainActivity

/**
 * 1. 定义[属性动画][ValueAnimator.AnimatorUpdateListener]接口，实时更新[activity]中的[view]的颜色(或色调)
 */
internal class ColorAnimationListener(
    private val activity: MainActivity,
    private val view: View,
    private val animator: ValueAnimator
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * The value comes from the animator given to the constructor, not from the callback argument.
     * animatedValue must box an Int, or the cast throws.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) =
        with(activity) {
            when (val view = view) {
                is TextView -> view.setTextColor(this@ColorAnimationListener.animator.animatedValue as Int)
                is ImageView -> view.setColorFilter(this@ColorAnimationListener.animator.animatedValue as Int)
                else -> {
                }
            }
        }
}
