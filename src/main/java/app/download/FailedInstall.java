/*
 * An install outcome that carries an InstallError reason and an optional detail message, with
 * value equality over both.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class FailedInstall extends InstallResult {
    public final InstallError reason;
    public final String detail;

    public FailedInstall(String detail, InstallError reason) {
        this.reason = reason;
        this.detail = detail;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FailedInstall)) {
            return false;
        } else {
            FailedInstall that = (FailedInstall)other;
            if (this.reason != that.reason) {
                return false;
            } else {
                return Intrinsics.areEqual(this.detail, that.detail);
            }
        }
    }

    @Override
    public int hashCode() {
        // detail may be null, which adds 0; for example a CORRUPT_APK failure without detail
        // hashes to CORRUPT_APK.hashCode() * 31.
        int result = this.reason.hashCode() * 31;
        String detail = this.detail;
        int detailHash;
        if (detail == null) {
            detailHash = 0;
        } else {
            detailHash = detail.hashCode();
        }

        return result + detailHash;
    }

    @Override
    public String toString() {
        return "Failed(reason=" + this.reason + ", detail=" + this.detail + ')';
    }
}
