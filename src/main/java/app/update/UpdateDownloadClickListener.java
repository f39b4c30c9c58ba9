/*
 * Handles a click on the update dialog's download button. It marks the download as started, starts
 * DownloadService on the update's URL and closes the dialog. Both BooleanRef flags are shared by
 * reference with their creator, so later dismissal code can tell whether a download began and
 * whether the dialog is already closed.
 */
package app.update;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import cn.evralin.pan.service.DownloadService;
import kotlin.jvm.internal.Ref;

public final class UpdateDownloadClickListener implements View.OnClickListener {
    public final Ref.BooleanRef started;

    public final Context context;

    public final UpdateInfo info;

    public final Ref.BooleanRef dismissed;

    public final Dialog dialog;

    public UpdateDownloadClickListener(Ref.BooleanRef started, Context context, UpdateInfo info, Ref.BooleanRef dismissed, Dialog dialog) {
        this.started = started;
        this.context = context;
        this.info = info;
        this.dismissed = dismissed;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Ref.BooleanRef started = this.started;
        Context context = this.context;
        UpdateInfo info = this.info;
        Ref.BooleanRef dismissed = this.dismissed;
        Dialog dialog = this.dialog;
        // Set first so the flag is already true when dismiss() below triggers any dismiss listener
        // reading the same ref.
        started.element = true;
        // Used when the package is not found or has no versionName. Example: an installed version
        // "2.4" yields "StudioCloudStorage/2.4".
        String versionName = "1.0";
        try {
            String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (installedVersion != null) {
                versionName = installedVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version name
        }
        DownloadService.startDownload(context, info.downloadUrl, "StudioCloudStorage/".concat(versionName), "", "application/vnd.android.package-archive");
        // Checking and setting the shared flag makes dismiss() run at most once across all code
        // that tests it.
        if (!dismissed.element) {
            dismissed.element = true;
            dialog.dismiss();
        }
    }
}
