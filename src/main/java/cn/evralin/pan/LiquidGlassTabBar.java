package cn.evralin.pan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.callbacks.BooleanConsumer;
import app.callbacks.FingerListener;
import app.callbacks.Function0;

import app.update.FingerListenerImpl;

import app.internal.Intrinsics;

/**
 * Container that takes every touch inside it and reports press, finger position and release
 * through optional listeners.
 */
public final class LiquidGlassTabBar extends FrameLayout {
    public FingerListener onFinger;
    public BooleanConsumer onPressStateChange;
    public Function0 onRelease;

    /**
     * All listeners start null; each is checked before use, so unset ones are skipped.
     */
    public LiquidGlassTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final FingerListener getOnFinger() {
        return this.onFinger;
    }

    public final BooleanConsumer getOnPressStateChange() {
        return this.onPressStateChange;
    }

    public final Function0 getOnRelease() {
        return this.onRelease;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true for every event means children never get touches; this view's
        // onTouchEvent handles them all.
        Intrinsics.checkNotNullParameter(ev, "ev");
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        // Masked actions: 0 is down, 1 up, 2 move, 3 cancel. Each returns true so the gesture
        // stays with this view.
        switch (ev.getActionMasked()) {
            // Down reports pressed first, then the first finger position flagged true so the
            // listener can tell a new gesture from a move.
            case 0: {
                BooleanConsumer onPressStateChange3 = this.onPressStateChange;
                if (onPressStateChange3 != null) {
                    onPressStateChange3.accept(Boolean.TRUE);
                }
                FingerListener onFinger = this.onFinger;
                if (onFinger != null) {
                    // Only a FingerListenerImpl can be set here; any other FingerListener fails
                    // the cast.
                    FingerListenerImpl o = (FingerListenerImpl) onFinger;
                    Float value = Float.valueOf(ev.getX());
                    Float value1 = Float.valueOf(ev.getRawX());
                    Float value2 = Float.valueOf(ev.getRawY());
                    Boolean value3 = Boolean.valueOf(true);
                    o.onFingerEvent(value, value1, value2, value3);
                }
                return true;
            }
            // Up and cancel are treated alike, so a cancelled gesture still clears the press and
            // fires the release callback.
            case 1: 
            case 3: {
                BooleanConsumer onPressStateChange2 = this.onPressStateChange;
                if (onPressStateChange2 != null) {
                    onPressStateChange2.accept(Boolean.FALSE);
                }
                Function0 onRelease = this.onRelease;
                if (onRelease != null) {
                    onRelease.invoke();
                }
                return true;
            }
            // Moves report the local x and raw screen x and y with the flag false; without a
            // finger listener they are ignored.
            case 2: {
                FingerListener onFinger2 = this.onFinger;
                if (onFinger2 != null) {
                    FingerListenerImpl o = (FingerListenerImpl) onFinger2;
                    Float value = Float.valueOf(ev.getX());
                    Float value1 = Float.valueOf(ev.getRawX());
                    Float value2 = Float.valueOf(ev.getRawY());
                    Boolean value3 = Boolean.valueOf(false);
                    o.onFingerEvent(value, value1, value2, value3);
                    return true;
                }
                return true;
            }
            default: 
                return true;
        }
    }

    public final void setOnFinger(FingerListener fingerListener) {
        this.onFinger = fingerListener;
    }

    public final void setOnPressStateChange(BooleanConsumer booleanConsumer) {
        this.onPressStateChange = booleanConsumer;
    }

    public final void setOnRelease(Function0 function0) {
        this.onRelease = function0;
    }
}
