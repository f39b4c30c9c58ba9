/*
 * An immutable copy of a download's progress values (file name, progress, bytes, speed, ETA and
 * notification id), with value equality over all seven fields, so two snapshots built from
 * identical numbers compare equal.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressSnapshot {
    public final String fileName;
    public final int progress;
    public final long downloadedBytes;
    public final long totalBytes;
    public final long speedBytesPerSec;
    public final long etaSeconds;
    public final int notificationId;

    public ProgressSnapshot(String fileName, int progress, long downloadedBytes, long totalBytes, long speedBytesPerSec, long etaSeconds, int notificationId) {
        // fileName must be non-null and a null throws here; the numeric fields get no range
        // checks.
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.fileName = fileName;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.speedBytesPerSec = speedBytesPerSec;
        this.etaSeconds = etaSeconds;
        this.notificationId = notificationId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProgressSnapshot)) {
            return false;
        } else {
            ProgressSnapshot that = (ProgressSnapshot)other;
            // Fields are compared in declaration order, stopping at the first difference.
            if (!Intrinsics.areEqual(this.fileName, that.fileName)) {
                return false;
            } else if (this.progress != that.progress) {
                return false;
            } else if (this.downloadedBytes != that.downloadedBytes) {
                return false;
            } else if (this.totalBytes != that.totalBytes) {
                return false;
            } else if (this.speedBytesPerSec != that.speedBytesPerSec) {
                return false;
            } else if (this.etaSeconds != that.etaSeconds) {
                return false;
            } else {
                return this.notificationId == that.notificationId;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, each long through
        // Long.hashCode; for example a fileName hash h and progress 50 give (h*31 + 50)*31 before
        // downloadedBytes is added.
        int result = this.fileName.hashCode() * 31;
        int hash = Integer.hashCode(this.progress);
        result = (result + hash) * 31;
        hash = Long.hashCode(this.downloadedBytes);
        result = (result + hash) * 31;
        hash = Long.hashCode(this.totalBytes);
        result = (result + hash) * 31;
        hash = Long.hashCode(this.speedBytesPerSec);
        result = (result + hash) * 31;
        hash = Long.hashCode(this.etaSeconds);
        result = (result + hash) * 31;
        hash = Integer.hashCode(this.notificationId);
        return result + hash;
    }

    @Override
    public String toString() {
        return "ProgressSnapshot(fileName=" + this.fileName + ", progress=" + this.progress + ", downloadedBytes=" + this.downloadedBytes + ", totalBytes=" + this.totalBytes + ", speedBytesPerSec=" + this.speedBytesPerSec + ", etaSeconds=" + this.etaSeconds + ", notificationId=" + this.notificationId + ')';
    }
}
