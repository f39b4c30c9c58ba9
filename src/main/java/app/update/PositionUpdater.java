/*
 * Handles each dock touch report for MainActivity, given a position, pointer coordinates and a
 * pressed flag. A press starts a gesture: it records the start position and dock centre and resets
 * the velocity state. Later reports move the indicator once movement passes the touch slop. Every
 * report updates a smoothed pointer velocity and rearms a 90 ms idle task. It also schedules at
 * most one animation-frame task until the scheduled flag is reset, as the release handler does.
 */
package app.update;

import android.os.Handler;
import android.os.SystemClock;

import app.binding.MainBinding;

import cn.evralin.pan.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

public final class PositionUpdater extends Lambda implements Function4 {
    public final MainActivity activity;

    public PositionUpdater(MainActivity mainActivity) {
        super(4);
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object position, Object x, Object y, Object pressed) {
        // Arguments must be Float, Float, Float and Boolean. Other types throw ClassCastException,
        // and nulls throw NullPointerException on unboxing.
        updatePosition((Float) position, (Float) x, (Float) y, (Boolean) pressed);
        return Unit.INSTANCE;
    }

    public final void updatePosition(Float positionValue, Float xValue, Float yValue, Boolean pressedValue) {
        float position = positionValue.floatValue();
        float x = xValue.floatValue();
        float y = yValue.floatValue();
        boolean pressed = pressedValue;
        MainActivity mainActivity = this.activity;
        mainActivity.dragX = position;
        ActivityTask idleTask = mainActivity.dragIdleTask;
        Handler handler = mainActivity.handler;
        // The press resets isDragging and records the start position used by the slop test below.
        if (pressed) {
            mainActivity.dragStartX = position;
            mainActivity.isDragging = false;
            mainActivity.animateIndicator(MainActivity.clampIndicatorPosition(mainActivity, position), 900.0f, 0.9f);
            mainActivity.velocityX = 0.0f;
            mainActivity.velocityY = 0.0f;
            mainActivity.lastMoveTime = 0L;
            mainActivity.frameScheduled = false;
            handler.removeCallbacks(idleTask);
            // The dock centre is in screen coordinates. A dock at (40, 1800) sized 400 by 120
            // gives a centre of (240, 1860).
            int[] location = new int[2];
            mainActivity.getBinding().dock.getLocationOnScreen(location);
            float left = location[0];
            mainActivity.dockCenterX = mainActivity.getBinding().dock.getWidth() / 2.0f + left;
            float top = location[1];
            mainActivity.dockCenterY = mainActivity.getBinding().dock.getHeight() / 2.0f + top;
            mainActivity.dragReleased = false;
        } else if (mainActivity.isDragging || Math.abs(position - mainActivity.dragStartX) > mainActivity.touchSlop.getValue()) {
            mainActivity.isDragging = true;
            mainActivity.animateIndicator(MainActivity.clampIndicatorPosition(mainActivity, position), 1200.0f, 1.0f);
        }
        long now = SystemClock.uptimeMillis();
        long lastMoveTime = mainActivity.lastMoveTime;
        // A press zeroes lastMoveTime, so the first report of a gesture only seeds the last
        // position.
        if (lastMoveTime != 0L) {
            // Smooth the pointer velocity between successive moves, counted at least 1 ms apart
            float seconds = RangesKt.coerceIn(now - lastMoveTime, 1L, 100L) / 1000.0f;
            float newVelocityX = (x - mainActivity.lastX) / seconds;
            float newVelocityY = (y - mainActivity.lastY) / seconds;
            float oldVelocityX = mainActivity.velocityX;
            // Velocity moves 65% of the way toward the new reading, so an old value of 0 and a new
            // one of 500 give 325.
            mainActivity.velocityX = (newVelocityX - oldVelocityX) * 0.65f + oldVelocityX;
            float oldVelocityY = mainActivity.velocityY;
            mainActivity.velocityY = (newVelocityY - oldVelocityY) * 0.65f + oldVelocityY;
        }
        mainActivity.lastX = x;
        mainActivity.lastY = y;
        mainActivity.pointerX = x;
        mainActivity.pointerY = y;
        mainActivity.lastMoveTime = now;
        handler.removeCallbacks(idleTask);
        // The idle task fires when no further report arrives within 90 ms.
        handler.postDelayed(idleTask, 90L);
        // Reports between frames are coalesced into the single frame task already posted.
        if (mainActivity.frameScheduled) {
            return;
        }
        mainActivity.frameScheduled = true;
        MainBinding binding = mainActivity.getBinding();
        ActivityTask activityTask = new ActivityTask(mainActivity, 8);
        binding.dock.postOnAnimation(activityTask);
    }
}
