/*
 * Posted by UpsertCardTask onto a newly added card's view, it shows the card and then applies the
 * progress numbers that were copied in when the task was built.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class CardRevealTask implements Runnable {
    public final DownloadCard card;
    public final int progress;
    public final long bytesDone;
    public final long totalBytes;
    public final long speed;
    public final long remainingTime;

    public CardRevealTask(DownloadCard card, int progress, long bytesDone, long totalBytes, long speed, long remainingTime) {
        this.card = card;
        this.progress = progress;
        this.bytesDone = bytesDone;
        this.totalBytes = totalBytes;
        this.speed = speed;
        this.remainingTime = remainingTime;
    }

    @Override
    public final void run() {
        DownloadCard w = this.card;
        Intrinsics.checkNotNullParameter(w, "$w");
        // show comes first, so the progress text and bar width are set on a card that is already
        // visible.
        w.show();
        int progress = this.progress;
        long bytesDone = this.bytesDone;
        long totalBytes = this.totalBytes;
        long speed = this.speed;
        long remainingTime = this.remainingTime;
        w.updateProgress(progress, bytesDone, totalBytes, speed, remainingTime);
    }
}
