package app.update;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

import kotlin.jvm.internal.Ref;

public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    public final UpdateInfo info;

    public final Ref.BooleanRef downloadState;

    public final Ref.BooleanRef dismissState;

    public final Context context;

    public UpdateDismissListener(UpdateInfo info, Ref.BooleanRef downloadState, Ref.BooleanRef dismissState, Context context) {
        this.info = info;
        this.downloadState = downloadState;
        this.dismissState = dismissState;
        this.context = context;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        UpdateInfo info = this.info;
        Ref.BooleanRef downloadState = this.downloadState;
        Ref.BooleanRef dismissState = this.dismissState;
        Context context = this.context;
        // A forced update cannot be skipped: closing the dialog without starting the download
        // ends the app process; once Update started it, the process must live on for it.
        if (info.forceUpdate && !downloadState.element) {
            Process.killProcess(Process.myPid());
        } else if (!downloadState.element && !dismissState.element) {
            UpdateUtils.getPrefs(context).edit().putInt("ignored_version_code", info.versionCode).apply();
        }
    }
}
