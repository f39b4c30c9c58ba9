/*
 * Immutable snapshot of one download: its id, names, status, progress, byte counts, speed, ETA and
 * an error message, with value equality over all ten fields.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

import app.text.TextJoiner;

public final class DownloadState {
    public final long downloadId;
    public final long downloadedBytes;
    public final long etaSeconds;
    public final String errorMessage;
    public final String fileName;
    public final String outputPath;
    public final int progress;
    public final long speedBytesPerSec;
    public final int status;
    public final long totalBytes;

    /**
     * fileName and outputPath must be non-null or checkNotNullParameter throws; errorMessage is
     * stored without a check.
     */
    public DownloadState(long downloadId, String fileName, String outputPath, int status, int progress, long downloadedBytes, long totalBytes, long speedBytesPerSec, long etaSeconds, String errorMessage) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(outputPath, "outputPath");
        this.downloadId = downloadId;
        this.fileName = fileName;
        this.outputPath = outputPath;
        this.status = status;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.speedBytesPerSec = speedBytesPerSec;
        this.etaSeconds = etaSeconds;
        this.errorMessage = errorMessage;
    }

    /**
     * This shorter form fills errorMessage with an empty string.
     */
    public DownloadState(long downloadId, String fileName, String outputPath, int status, int progress, long downloadedBytes, long totalBytes, long speedBytesPerSec, long etaSeconds) {
        this(downloadId, fileName, outputPath, status, progress, downloadedBytes, totalBytes, speedBytesPerSec, etaSeconds, "");
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference returns true at once. Otherwise every field must match: longs and
        // ints by ==, strings through Intrinsics.areEqual.
        if (this != obj) {
            if (!(obj instanceof DownloadState)) {
                return false;
            }
            DownloadState other = (DownloadState) obj;
            if (this.downloadId != other.downloadId || !Intrinsics.areEqual(this.fileName, other.fileName) || !Intrinsics.areEqual(this.outputPath, other.outputPath) || this.status != other.status || this.progress != other.progress || this.downloadedBytes != other.downloadedBytes || this.totalBytes != other.totalBytes || this.speedBytesPerSec != other.speedBytesPerSec || this.etaSeconds != other.etaSeconds || !Intrinsics.areEqual(this.errorMessage, other.errorMessage)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long j = this.downloadId;
        // Each long is folded to an int as its high word XOR its low word before the
        // multiply-by-31 chaining. Example: downloadId 0x100000002 folds to 1 ^ 2 = 3, and 3 * 31
        // = 93.
        int i = ((int) (j ^ (j >>> 32))) * 31;
        int hashCode = (i + this.fileName.hashCode()) * 31;
        int hashCode2 = (((((hashCode + this.outputPath.hashCode()) * 31) + this.status) * 31) + this.progress) * 31;
        long j2 = this.downloadedBytes;
        int i2 = (hashCode2 + ((int) (j2 ^ (j2 >>> 32)))) * 31;
        long j3 = this.totalBytes;
        int i3 = (i2 + ((int) (j3 ^ (j3 >>> 32)))) * 31;
        long j4 = this.speedBytesPerSec;
        int i4 = (i3 + ((int) (j4 ^ (j4 >>> 32)))) * 31;
        long j5 = this.etaSeconds;
        int i5 = (i4 + ((int) (j5 ^ (j5 >>> 32)))) * 31;
        // The hash takes the fields in the same order equals compares them, so equal states hash
        // equally.
        return i5 + this.errorMessage.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DownloadStateData(downloadId=");
        sb.append(this.downloadId);
        sb.append(", fileName=");
        sb.append(this.fileName);
        sb.append(", outputPath=");
        sb.append(this.outputPath);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(", downloadedBytes=");
        sb.append(this.downloadedBytes);
        sb.append(", totalBytes=");
        sb.append(this.totalBytes);
        sb.append(", speedBytesPerSec=");
        sb.append(this.speedBytesPerSec);
        sb.append(", etaSeconds=");
        sb.append(this.etaSeconds);
        sb.append(", errorMessage=");
        // The error message and the closing parenthesis go through TextJoiner.join, whose result
        // is returned.
        return TextJoiner.join(sb, this.errorMessage, ")");
    }
}
