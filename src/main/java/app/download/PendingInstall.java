/*
 * Pairs an APK path with the listener to notify. ApkInstaller.pendingInstalls maps session ids to
 * these, and the path lets a failure clean up by file and lets the receiver clear
 * pendingInstallPath.
 */
package app.download;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PendingInstall {
    public final String apkPath;
    public final Lambda listener;

    public PendingInstall(String apkPath, Function1 listener) {
        this.apkPath = apkPath;
        this.listener = (Lambda) listener;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PendingInstall)) {
            return false;
        } else {
            PendingInstall that = (PendingInstall)other;
            return this.apkPath.equals(that.apkPath) && this.listener.equals(that.listener);
        }
    }

    @Override
    public int hashCode() {
        // Equality and hash both rest on the path plus the listener's own equals and hashCode.
        return this.apkPath.hashCode() * 31 + this.listener.hashCode();
    }

    @Override
    public String toString() {
        return "PendingInstall(apkPath=" + this.apkPath + ", listener=" + this.listener + ')';
    }
}
