/*
 * Keeps the shared static EvralinApplication.currentActivity pointing at the activity that is
 * resumed. It sets the field on resume and clears it on pause or destroy. The field is cleared
 * only when it still refers to the activity that is leaving, so an activity that resumed in the
 * meantime is not wiped out.
 */
package app.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.evralin.pan.EvralinApplication;

/**
 * Keeps track of the currently resumed activity.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (EvralinApplication.currentActivity == activity) {
            EvralinApplication.currentActivity = null;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (EvralinApplication.currentActivity == activity) {
            EvralinApplication.currentActivity = null;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // No check is needed here because the most recently resumed activity always replaces the
        // previous one.
        EvralinApplication.currentActivity = activity;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
