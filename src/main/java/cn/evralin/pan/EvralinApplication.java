/*
 * Application subclass that registers one ActivityTracker for activity lifecycle callbacks when it
 * is created, and exposes a volatile static currentActivity slot.
 */
package cn.evralin.pan;

import android.app.Activity;
import android.app.Application;

import app.update.ActivityTracker;

public final class EvralinApplication extends Application {
    public final ActivityTracker lifecycleTracker = new ActivityTracker();

    public static volatile Activity currentActivity;

    @Override
    public final void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this.lifecycleTracker);
    }
}
