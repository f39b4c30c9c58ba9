package app.handler;

import android.app.Activity;

import app.download.InstallResult;
import app.download.StatusResult;
import app.update.ActivityTask;

import cn.evralin.pan.EvralinApplication;
import cn.evralin.pan.MainActivity;
import cn.evralin.pan.service.DownloadService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Hears the outcome of an APK install the notification's "install" action started (kind 2) and
 * turns it into the matching status notice.
 */
public final class ApkInstallListener extends Lambda<Unit> implements Function1<InstallResult, Unit> {
    public final DownloadService service;
    public final int kind;
    public final String path;

    public ApkInstallListener(DownloadService service, int kind, String path) {
        super(1);
        this.service = service;
        this.kind = kind;
        this.path = path;
    }

    @Override
    public final Unit invoke(InstallResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // PENDING means the system's confirmation screen is up; its final status comes later.
        if (result == StatusResult.PENDING) {
            return Unit.INSTANCE;
        }
        // showStatusNotification picks the message for each result: launched, permission needed,
        // missing file, failed.
        this.service.showStatusNotification(this.path, result);
        if (result == StatusResult.NEEDS_PERMISSION) {
            // The app in front also shows the guide that leads to the permission screen.
            Activity activity = EvralinApplication.currentActivity;
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.handler.post(new ActivityTask(mainActivity, 1));
            }
        }
        return Unit.INSTANCE;
    }
}
