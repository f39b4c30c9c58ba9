/*
 * Mutable record for one upload: its timings, byte counts, speed, ETA, a title and a list of
 * items.
 */
package app.download;

import java.util.ArrayList;

public final class UploadTask {
    public long startTime;
    public long lastUpdateTime;
    public long pausedTime;
    public long uploadedBytes;
    public long totalBytes;
    public long speedBytesPerSec;
    public long etaSeconds;
    /**
     * An empty title counts as blank in UploadCompleteNotifier, which then falls back to the name
     * it was given.
     */
    public String title = "";
    public final ArrayList items = new ArrayList<>();
}
