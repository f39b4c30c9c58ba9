/*
 * Receives the session status broadcast that ApkInstallContinuation requests on commit and turns
 * it into an InstallResult for the listener stored in ApkInstaller.pendingInstalls under the
 * session id. A final status removes the entry and unregisters this receiver. A request for user
 * action keeps both, starts the system's confirmation screen and reports PENDING. The shared
 * pendingInstallPath marker is cleared when it still names this APK.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import kotlin.jvm.internal.Intrinsics;
import E.PathRunnable;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
        // Removing first means a duplicate or unknown session id finds nothing, and the broadcast
        // is ignored.
        PendingInstall install = ApkInstaller.pendingInstalls.remove(sessionId);
        if (install != null) {
            int status = intent.getIntExtra("android.content.pm.extra.STATUS", -1);
            InstallResult result;
            // -1 is STATUS_PENDING_USER_ACTION: the system's confirmation screen is started and the
            // session stays registered, so its final status still finds the listener.
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Any final status other than success becomes SESSION_FAILED with the system's
                // status message; success reports the installed package name.
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    result = new FailedInstall(
                            intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"),
                            InstallError.SESSION_FAILED
                    );
                } else {
                    result = new InstalledResult(
                            intent.getStringExtra("android.content.pm.extra.PACKAGE_NAME")
                    );
                }
                try {
                    // Unregister only on a final status, since the confirmation flow sends another
                    // broadcast to this same receiver.
                    context.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
            } else {
                result = StatusResult.PENDING;
                // Put back so the later final broadcast still finds the listener.
                ApkInstaller.pendingInstalls.put(sessionId, install);
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // NEW_TASK lets the confirmation screen start from a context that is not an
                    // activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
            }
            // Compared before clearing, so the marker of a different APK being installed meanwhile
            // is left alone.
            if (Intrinsics.areEqual(ApkInstaller.pendingInstallPath, install.apkPath)) {
                ApkInstaller.pendingInstallPath = null;
            }
            ApkInstaller.mainHandler.post(new PathRunnable(install, 7, result));
        }
    }
}
