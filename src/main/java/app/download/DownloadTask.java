/*
 * Holds the mutable state of one download: its identity, target sink, coroutine job, cancel flag,
 * byte counts, progress, speed samples and estimated time left. The constructor derives sinkPath
 * from the sink's concrete type, and equals, hashCode and toString cover the constructor values
 * plus the progress counters.
 */
package app.download;

import app.sink.DownloadSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlinx.coroutines.Job;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

public final class DownloadTask {
    public final long id;
    public final String url;
    public final String fileName;
    public final DownloadSink sink;
    public final String mimeType;
    public Job coroutineJob;
    /**
     * Atomic so one thread can set the flag and another can see it without locking; each task
     * builds its own instance.
     */
    public final AtomicBoolean cancelled;
    /**
     * Starts at -1, meaning the size is not known yet.
     */
    public long totalBytes;
    public long downloadedBytes;
    public boolean paused;
    /**
     * Set once the download holds a transfer permit, so only a permit that was taken is given back.
     */
    public boolean permitHeld;
    public int progress;
    public long speedBytesPerSec;
    /**
     * A mutable list owned by the task; its contents take part in equals and hashCode.
     */
    public final List<Long> speedSamples;

    public long etaSeconds;
    public final int notificationId;
    /**
     * Derived in the constructor: a file's absolute path or a MediaStore URI string.
     */
    public String sinkPath;

    public DownloadTask(long id, String url, String fileName, DownloadSink sink, String mimeType, Job coroutineJob, int notificationId) {

        AtomicBoolean cancelled = new AtomicBoolean(false);
        ArrayList<Long> speedSamples = new ArrayList<>();
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.sink = sink;
        this.mimeType = mimeType;
        this.coroutineJob = coroutineJob;
        this.cancelled = cancelled;
        this.totalBytes = -1L;
        this.speedSamples = speedSamples;
        this.notificationId = notificationId;
        String path;
        // FileSink and MediaStoreSink are the only sink types handled; any other DownloadSink
        // makes the constructor throw NoWhenBranchMatchedException.
        if (sink instanceof FileSink) {
            path = ((FileSink)sink).file.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
        } else {
            if (!(sink instanceof MediaStoreSink)) {
                throw new NoWhenBranchMatchedException();
            }

            path = ((MediaStoreSink)sink).uri.toString();
            Intrinsics.checkNotNullExpressionValue(path, "toString(...)");
        }
        this.sinkPath = path;
    }

    @Override
    public boolean equals(Object other) {
        // paused, permitHeld and sinkPath take no part in equality. Since cancelled is compared by
        // reference and each constructor makes its own AtomicBoolean, two distinct DownloadTask
        // objects never compare equal.
        if (this == other) {
            return true;
        } else if (!(other instanceof DownloadTask)) {
            return false;
        } else {
            DownloadTask that = (DownloadTask)other;
            return this.id == that.id
                    && Intrinsics.areEqual(this.url, that.url)
                    && Intrinsics.areEqual(this.fileName, that.fileName)
                    && Intrinsics.areEqual(this.sink, that.sink)
                    && Intrinsics.areEqual(this.mimeType, that.mimeType)
                    && Intrinsics.areEqual(this.coroutineJob, that.coroutineJob)
                    && Intrinsics.areEqual(this.cancelled, that.cancelled)
                    && this.totalBytes == that.totalBytes
                    && this.downloadedBytes == that.downloadedBytes
                    && this.progress == that.progress
                    && this.speedBytesPerSec == that.speedBytesPerSec
                    && Intrinsics.areEqual(this.speedSamples, that.speedSamples)
                    && this.etaSeconds == that.etaSeconds
                    && this.notificationId == that.notificationId;
        }
    }

    @Override
    public int hashCode() {
        // A standard fold with multiplier 31 in the same field order as equals; the result changes
        // whenever the byte counts, progress, speed, samples or ETA change.
        int result = Long.hashCode(this.id) * 31;
        result = (this.url.hashCode() + result) * 31;
        result = (this.fileName.hashCode() + result) * 31;
        result = (this.sink.hashCode() + result) * 31;
        result = (this.mimeType.hashCode() + result) * 31;
        result = (this.coroutineJob.hashCode() + result) * 31;
        result = (this.cancelled.hashCode() + result) * 31;
        result = (Long.hashCode(this.totalBytes) + result) * 31;
        result = (Long.hashCode(this.downloadedBytes) + result) * 31;
        result = (Integer.hashCode(this.progress) + result) * 31;
        result = (Long.hashCode(this.speedBytesPerSec) + result) * 31;
        result = (this.speedSamples.hashCode() + result) * 31;
        result = (Long.hashCode(this.etaSeconds) + result) * 31;
        return Integer.hashCode(this.notificationId) + result;
    }

    @Override
    public String toString() {
        return "DownloadTask(id=" + this.id + ", url=" + this.url + ", fileName=" + this.fileName + ", sink=" + this.sink
                + ", mimeType=" + this.mimeType + ", coroutineJob=" + this.coroutineJob + ", cancelled=" + this.cancelled
                + ", totalBytes=" + this.totalBytes + ", downloadedBytes=" + this.downloadedBytes + ", progress=" + this.progress
                + ", speedBytesPerSec=" + this.speedBytesPerSec + ", speedSamples=" + this.speedSamples + ", etaSeconds=" + this.etaSeconds
                + ", notificationId=" + this.notificationId + ")";
    }

}
