/*
 * Gives the tab bar a jelly feel using springs. A drag pulls the bar toward the finger by a few dp
 * and stretches it along the drag direction while squeezing it across, and a press shrinks it.
 * Four springs move the bar's scale and translation directly; three more drive plain float holders
 * whose updates SpringListener copies onto the tab and icon views. onDrag and onPressChanged set
 * the target fields, retune the springs and then call the apply methods, which turn those fields
 * into spring final positions.
 */
package app.update;

import cn.evralin.pan.LiquidGlassTabBar;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import kotlin.ranges.RangesKt;

import java.util.List;

public final class JellyDockAnimator {
    public final float maxOffsetX;
    public final float maxOffsetY;
    /**
     * The last nonzero stretch from a drag, raised to at least 0.3 by a press.
     */
    public float maxStretch;
    public final SpringAnimation offsetXSpring;
    public final SpringAnimation offsetYSpring;
    public final SpringAnimation scaleXSpring;
    public final SpringAnimation scaleYSpring;
    /**
     * Raw lists whose elements SpringListener casts to View.
     */
    public final List tabIcons;
    public final List tabs;
    public final SpringAnimation indicatorAlphaSpring;
    public final SpringAnimation indicatorScaleSpring;
    public final SpringAnimation indicatorWidthSpring;
    public final float stretchRange;
    public float offsetX;
    public float offsetY;
    public float stretch;
    /**
     * Unit vector of the last stretch above 1; it is left unchanged when the stretch drops to
     * zero.
     */
    public float dirX;
    public float dirY;
    /**
     * Press scale, which is 1.0, 0.96 or 0.94, multiplied into both bar scale targets.
     */
    public float scale;
    public boolean disabled;

    public JellyDockAnimator(LiquidGlassTabBar liquidGlassTabBar, List tabs, List tabIcons, float density) {
        this.tabs = tabs;
        this.tabIcons = tabIcons;
        // All pixel limits scale with density, so with density 2 the full stretch needs a 1200 px
        // drag and the offset caps at 24 by 14.
        this.stretchRange = 600.0f * density;
        this.maxOffsetX = 12.0f * density;
        this.maxOffsetY = 7.0f * density;
        this.scale = 1.0f;
        SpringAnimation springAnimator = new SpringAnimation(liquidGlassTabBar,
                DynamicAnimation.SCALE_X,
                1.0f);
        // Scale springs stop once changes fall below 0.002, and translation springs once they fall
        // below 0.05 px.
        springAnimator.setMinimumVisibleChange(0.002f);
        this.scaleXSpring = springAnimator;
        SpringAnimation springAnimator2 = new SpringAnimation(liquidGlassTabBar, DynamicAnimation.TRANSLATION_X, 0.0f);
        springAnimator2.setMinimumVisibleChange(0.05f);
        this.offsetXSpring = springAnimator2;
        SpringAnimation springAnimator3 = new SpringAnimation(liquidGlassTabBar, DynamicAnimation.SCALE_Y, 1.0f);
        springAnimator3.setMinimumVisibleChange(0.002f);
        this.scaleYSpring = springAnimator3;
        SpringAnimation springAnimator4 = new SpringAnimation(liquidGlassTabBar, DynamicAnimation.TRANSLATION_Y, 0.0f);
        springAnimator4.setMinimumVisibleChange(0.05f);
        this.offsetYSpring = springAnimator4;
        // The holders start at 1.0, the resting value of each indicator target, and each spring
        // reports to a SpringListener carrying the index of its effect.
        FloatValueHolder scaleHolder = new FloatValueHolder(1.0f);
        FloatValueHolder widthHolder = new FloatValueHolder(1.0f);
        FloatValueHolder alphaHolder = new FloatValueHolder(1.0f);
        SpringAnimation springAnimator5 = new SpringAnimation(scaleHolder);
        springAnimator5.setMinimumVisibleChange(0.002f);
        springAnimator5.addUpdateListener(new SpringListener(this, 0));
        this.indicatorScaleSpring = springAnimator5;
        SpringAnimation springAnimator6 = new SpringAnimation(widthHolder);
        springAnimator6.setMinimumVisibleChange(0.002f);
        springAnimator6.addUpdateListener(new SpringListener(this, 1));
        this.indicatorWidthSpring = springAnimator6;
        SpringAnimation springAnimator7 = new SpringAnimation(alphaHolder);
        springAnimator7.setMinimumVisibleChange(0.002f);
        springAnimator7.addUpdateListener(new SpringListener(this, 2));
        this.indicatorAlphaSpring = springAnimator7;
    }

    /**
     * Tunes all seven springs alike, creating a SpringForce where an animation has none yet, then
     * setting its stiffness and damping ratio.
     */
    public final void configureSprings(final float stiffness, final float damping) {
        final SpringAnimation[] springs = new SpringAnimation[]{scaleXSpring, offsetXSpring, scaleYSpring, offsetYSpring, indicatorScaleSpring, indicatorWidthSpring, indicatorAlphaSpring};
        for (SpringAnimation spring : springs) {
            SpringForce config = spring.getSpring();
            if (config == null) {
                config = new SpringForce();
                spring.setSpring(config);
            }
            config.setStiffness(stiffness);
            config.setDampingRatio(damping);
        }
    }

    /**
     * stretchX, stretchY form the stretch vector; dragX, dragY the raw drag, scaled by 0.12 and
     * clamped to the max offsets.
     */
    public final void onDrag(float stretchX, float stretchY, float dragX, float dragY) {
        if (this.disabled) {
            return;
        }
        // Example at density 2: a drag of 150 gives an 18 px offset, while a drag of 300 gives 36,
        // which is clamped to 24.
        this.offsetX = RangesKt.coerceIn(dragX * 0.12f, -this.maxOffsetX, this.maxOffsetX);
        this.offsetY = RangesKt.coerceIn(dragY * 0.12f, -this.maxOffsetY, this.maxOffsetY);
        // Example at density 2: a vector of 300 by 400 has length 500, giving a stretch of 500 /
        // 1200, about 0.42, and a direction of 0.6 by 0.8. A length of 1 or less counts as no
        // stretch.
        float sqrt = (float) Math.sqrt((stretchY * stretchY) + (stretchX * stretchX));
        if (sqrt > 1.0f) {
            float strength = RangesKt.coerceIn(sqrt / this.stretchRange, 0.0f, 1.0f);
            this.maxStretch = strength;
            this.stretch = strength;
            this.dirX = stretchX / sqrt;
            this.dirY = stretchY / sqrt;
            // A drag with stretch retunes every spring to stiffness 900 and damping ratio 0.8
            // before the targets move.
            configureSprings(900.0f, 0.8f);
        } else {
            this.stretch = 0.0f;
        }
        applyLiquidTransform();
        applyIndicatorTransform();
    }

    public final void applyLiquidTransform() {
        // Stretch along the drag direction, squeeze across it
        float dirXSquared = this.dirX * this.dirX;
        float dirYSquared = this.dirY * this.dirY;
        float stretch = this.stretch;
        scaleXSpring.animateToFinalPosition(
                (1.0f + (stretch * ((dirXSquared * 0.11f) - (dirYSquared * 0.045f)))) * this.scale);
        scaleYSpring.animateToFinalPosition(
                (1.0f + (stretch * ((dirYSquared * 0.22f) - (dirXSquared * 0.045f)))) * this.scale);
        offsetXSpring.animateToFinalPosition(this.offsetX);
        offsetYSpring.animateToFinalPosition(this.offsetY);
    }

    public final void applyIndicatorTransform() {
        // As stretch goes from 0 to 1, the icons grow from 1.0 to 1.18, the tabs narrow from 1.0
        // to 0.93 and the icon alpha falls from 1.0 to 0.78. The 0.75 power makes the growth rise
        // quickly at first, to about 1.107 at stretch 0.5.
        final float indicatorScale = 1.0f + (0.18f * (float) Math.pow(this.stretch, 0.75));
        this.indicatorScaleSpring.animateToFinalPosition(indicatorScale);
        final float indicatorWidth = 1.0f - (0.07f * this.stretch);
        this.indicatorWidthSpring.animateToFinalPosition(indicatorWidth);
        final float indicatorAlpha = 0.78f + (0.22000003f * (1.0f - this.stretch));
        this.indicatorAlphaSpring.animateToFinalPosition(indicatorAlpha);
    }

    public final void onPressChanged(boolean pressed, boolean disabled) {
        final float n;
        // This disabled parameter only selects the press scale; the field of the same name is
        // checked further down.
        if (pressed && disabled) {
            n = 0.94f;
        } else if (pressed) {
            n = 0.96f;
        } else {
            n = 1.0f;
        }
        // An unchanged scale means no retune and no new targets.
        if (this.scale == n) {
            return;
        }
        this.scale = n;
        // The new scale is stored even when the animator is disabled, so it takes effect once
        // transforms are applied again.
        if (this.disabled) {
            return;
        }
        if (pressed) {
            // Pressing uses stiffer, well-damped springs (700 and 0.9); releasing uses 500 and
            // 0.5, an underdamped ratio that lets the bar overshoot on its way back to rest.
            this.configureSprings(700.0f, 0.9f);
            final float maxStretch = this.maxStretch;
            this.maxStretch = Math.max(maxStretch, 0.3f);
        } else {
            this.configureSprings(500.0f, 0.5f);
        }
        // Only the bar transform gets new targets here; the indicator springs keep theirs.
        this.applyLiquidTransform();
    }
}
