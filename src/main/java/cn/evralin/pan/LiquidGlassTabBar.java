/*
 * Frame container that sends every touch inside it to optional listeners instead of to its
 * children. Interception is always claimed, so onTouchEvent receives the whole gesture. A down
 * reports press true and then the first position, moves report positions, and up or cancel report
 * press false and then onRelease. Listeners left null are skipped.
 */
package cn.evralin.pan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import kotlin.jvm.internal.Intrinsics;

public final class LiquidGlassTabBar extends FrameLayout {
    /**
     * Receives the x within this bar, the raw screen x, the raw screen y and a flag that is true
     * only for ACTION_DOWN and false for ACTION_MOVE.
     */
    public Function4<Float, Float, Float, Boolean, Unit> onFinger;
    /**
     * Called with true on ACTION_DOWN and with false on ACTION_UP or ACTION_CANCEL, so a cancelled
     * gesture also ends the pressed state.
     */
    public Function1<Boolean, Unit> onPressStateChange;
    public Function0<Unit> onRelease;

    public LiquidGlassTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final Function4<Float, Float, Float, Boolean, Unit> getOnFinger() {
        return this.onFinger;
    }

    public final Function1<Boolean, Unit> getOnPressStateChange() {
        return this.onPressStateChange;
    }

    public final Function0<Unit> getOnRelease() {
        return this.onRelease;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        // Each masked action returns true so the gesture stays with this view.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                Function1<Boolean, Unit> onPressStateChange3 = this.onPressStateChange;
                if (onPressStateChange3 != null) {
                    onPressStateChange3.invoke(Boolean.TRUE);
                }
                Function4<Float, Float, Float, Boolean, Unit> onFinger = this.onFinger;
                if (onFinger != null) {
                    Function4<Float, Float, Float, Boolean, Unit> o = onFinger;
                    // getX is measured from this bar's left edge, while getRawX and getRawY are
                    // screen coordinates; the listener gets both.
                    Float value = Float.valueOf(ev.getX());
                    Float value1 = Float.valueOf(ev.getRawX());
                    Float value2 = Float.valueOf(ev.getRawY());
                    Boolean value3 = Boolean.valueOf(true);
                    o.invoke(value, value1, value2, value3);
                }
                return true;
            }
            // Up and cancel share one path, so a gesture taken over by a parent still clears the
            // pressed state and fires onRelease.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Function1<Boolean, Unit> onPressStateChange2 = this.onPressStateChange;
                if (onPressStateChange2 != null) {
                    onPressStateChange2.invoke(Boolean.FALSE);
                }
                Function0<Unit> onRelease = this.onRelease;
                if (onRelease != null) {
                    onRelease.invoke();
                }
                return true;
            }
            // Moves fire no press callback; only the position is repeated, with false last.
            case MotionEvent.ACTION_MOVE: {
                Function4<Float, Float, Float, Boolean, Unit> onFinger2 = this.onFinger;
                if (onFinger2 != null) {
                    Function4<Float, Float, Float, Boolean, Unit> o = onFinger2;
                    Float value = Float.valueOf(ev.getX());
                    Float value1 = Float.valueOf(ev.getRawX());
                    Float value2 = Float.valueOf(ev.getRawY());
                    Boolean value3 = Boolean.valueOf(false);
                    o.invoke(value, value1, value2, value3);
                    return true;
                }
                return true;
            }
            // Other actions, such as a second pointer going down, are consumed with no callback.
            default: 
                return true;
        }
    }

    public final void setOnFinger(Function4<Float, Float, Float, Boolean, Unit> fingerListener) {
        this.onFinger = fingerListener;
    }

    public final void setOnPressStateChange(Function1<Boolean, Unit> booleanConsumer) {
        this.onPressStateChange = booleanConsumer;
    }

    public final void setOnRelease(Function0<Unit> function0) {
        this.onRelease = function0;
    }
}
