package app.update;

import cn.evralin.pan.LiquidGlassTabBar;

import U.f_2;
import U.g_2;
import U.h;
import d.a_2;

import java.util.List;

/**
 * Drives the tab bar's jelly effect: drag stretches and shifts the dock, press shrinks it, all
 * through springs that ease toward targets.
 */
public final class JellyDockAnimator {
    public final float maxOffsetX;
    public final float maxOffsetY;
    public float maxStretch;
    public final g_2 offsetXSpring;
    public final g_2 offsetYSpring;
    public final g_2 scaleXSpring;
    public final g_2 scaleYSpring;
    public final List tabIcons;
    public final List tabs;
    public final g_2 indicatorAlphaSpring;
    public final g_2 indicatorScaleSpring;
    public final g_2 indicatorWidthSpring;
    public final float stretchRange;
    public float offsetX;
    public float offsetY;
    public float stretch;
    public float dirX;
    public float dirY;
    public float scale;
    public boolean disabled;

    public JellyDockAnimator(LiquidGlassTabBar liquidGlassTabBar, List tabs, List tabIcons, float f) {
        this.tabs = tabs;
        this.tabIcons = tabIcons;
        // All pixel limits scale with f, so with f = 2 the full stretch needs a 1200 px drag and
        // the offset caps at 24 by 14.
        this.stretchRange = 600.0f * f;
        this.maxOffsetX = 12.0f * f;
        this.maxOffsetY = 7.0f * f;
        this.scale = 1.0f;
        g_2 springAnimator = new g_2(liquidGlassTabBar,
                g_2.n,
                1.0f);
        // Scale springs use a finer threshold than offset springs, since they move in fractions of
        // 1.
        springAnimator.d(0.002f);
        this.scaleXSpring = springAnimator;
        g_2 springAnimator2 = new g_2(liquidGlassTabBar, g_2.l, 0.0f);
        springAnimator2.d(0.05f);
        this.offsetXSpring = springAnimator2;
        g_2 springAnimator3 = new g_2(liquidGlassTabBar, g_2.o, 1.0f);
        springAnimator3.d(0.002f);
        this.scaleYSpring = springAnimator3;
        g_2 springAnimator4 = new g_2(liquidGlassTabBar, g_2.m, 0.0f);
        springAnimator4.d(0.05f);
        this.offsetYSpring = springAnimator4;
        f_2 scaleHolder = new f_2();
        f_2 widthHolder = new f_2();
        f_2 alphaHolder = new f_2();
        // Indicator springs animate free holders rather than the view, so listeners apply their
        // values.
        g_2 springAnimator5 = new g_2(scaleHolder);
        springAnimator5.d(0.002f);
        springAnimator5.a(new SpringListener(this, 0));
        this.indicatorScaleSpring = springAnimator5;
        g_2 springAnimator6 = new g_2(widthHolder);
        springAnimator6.d(0.002f);
        springAnimator6.a(new SpringListener(this, 1));
        this.indicatorWidthSpring = springAnimator6;
        g_2 springAnimator7 = new g_2(alphaHolder);
        springAnimator7.d(0.002f);
        springAnimator7.a(new SpringListener(this, 2));
        this.indicatorAlphaSpring = springAnimator7;
    }

    /**
     * Retunes every spring together so dock and indicator stay in step; creates the config on
     * first use.
     */
    public final void configureSprings(final float stiffness, final float damping) {
        final g_2[] springs = new g_2[]{scaleXSpring, offsetXSpring, scaleYSpring, offsetYSpring, indicatorScaleSpring, indicatorWidthSpring, indicatorAlphaSpring};
        for (g_2 spring : springs) {
            h config = spring.j;
            if (config == null) {
                config = new h();
                spring.j = config;
            }
            config.b(stiffness);
            config.a(damping);
        }
    }

    /**
     * f, f2 form the stretch vector; f3, f4 the raw drag, scaled by 0.12 and clamped to the max
     * offsets.
     */
    public final void onDrag(float f, float f2, float f3, float f4) {
        if (this.disabled) {
            return;
        }
        this.offsetX = a_2.h(f3 * 0.12f, -this.maxOffsetX, this.maxOffsetX);
        this.offsetY = a_2.h(f4 * 0.12f, -this.maxOffsetY, this.maxOffsetY);
        float sqrt = (float) Math.sqrt((f2 * f2) + (f * f));
        // Below 1 px the direction is undefined (division by near zero), so stretch is dropped
        // instead.
        if (sqrt > 1.0f) {
            // Example: a 300 px vector with stretchRange 600 gives stretch 0.5.
            float strength = a_2.h(sqrt / this.stretchRange, 0.0f, 1.0f);
            this.maxStretch = strength;
            this.stretch = strength;
            this.dirX = f / sqrt;
            this.dirY = f2 / sqrt;
            // Stiff, lightly damped springs for the drag to track the finger.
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
        scaleXSpring.b(
                (1.0f + (stretch * ((dirXSquared * 0.11f) - (dirYSquared * 0.045f)))) * this.scale);
        scaleYSpring.b(
                (1.0f + (stretch * ((dirYSquared * 0.22f) - (dirXSquared * 0.045f)))) * this.scale);
        offsetXSpring.b(this.offsetX);
        offsetYSpring.b(this.offsetY);
    }

    public final void applyIndicatorTransform() {
        // Exponent 0.75 makes the indicator grow fast at small stretch; at stretch 1 it reaches
        // 1.18.
        final float indicatorScale = 1.0f + (0.18f * (float) Math.pow(this.stretch, 0.75));
        this.indicatorScaleSpring.b(indicatorScale);
        final float indicatorWidth = 1.0f - (0.07f * this.stretch);
        this.indicatorWidthSpring.b(indicatorWidth);
        // Alpha runs from 1.0 at rest down to 0.78 at full stretch.
        final float indicatorAlpha = 0.78f + (0.22000003f * (1.0f - this.stretch));
        this.indicatorAlphaSpring.b(indicatorAlpha);
    }

    /**
     * Press scale: 0.94 when pressed with disabled, 0.96 when pressed, 1.0 on release.
     */
    public final void onPressChanged(boolean pressed, boolean disabled) {
        final float n;
        if (pressed && disabled) {
            n = 0.94f;
        } else if (pressed) {
            n = 0.96f;
        } else {
            n = 1.0f;
        }
        // No change means no spring retune, so repeated events cost nothing.
        if (this.scale == n) {
            return;
        }
        this.scale = n;
        // Scale is still stored while disabled, so it applies on the next transform.
        if (this.disabled) {
            return;
        }
        if (pressed) {
            this.configureSprings(700.0f, 0.9f);
            final float maxStretch = this.maxStretch;
            // A press keeps a minimum remembered stretch of 0.3.
            this.maxStretch = Math.max(maxStretch, 0.3f);
        } else {
            this.configureSprings(500.0f, 0.5f);
        }
        this.applyLiquidTransform();
    }
}
