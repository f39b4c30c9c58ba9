/*
 * Applies one progress report to the card whose taskId matches, creating that card if none does.
 * An existing card just gets updateProgress. A new card is built from the host's activity, card
 * size and backdrop root, then named, given a dismiss listener and added to the host. A posted
 * CardRevealTask then shows and fills it on a later message, after addCard has returned.
 */
package app.update;

import java.util.ArrayList;
import java.util.Iterator;

import android.widget.FrameLayout;

import cn.evralin.pan.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class UpsertCardTask implements Runnable {
    public final CardListHost owner;
    public final int progress;
    public final long bytesDone;
    public final long totalBytes;
    public final long speed;
    public final long remainingTime;
    public final long taskId;
    public final String taskName;

    public UpsertCardTask(CardListHost owner, int progress, long bytesDone, long totalBytes, long speed, long remainingTime, long taskId, String taskName) {
        this.owner = owner;
        this.progress = progress;
        this.bytesDone = bytesDone;
        this.totalBytes = totalBytes;
        this.speed = speed;
        this.remainingTime = remainingTime;
        this.taskId = taskId;
        this.taskName = taskName;
    }

    @Override
    public final void run() {
        CardListHost owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        String taskName = this.taskName;
        Intrinsics.checkNotNullParameter(taskName, "$name");

        int i;
        ArrayList cards = owner.cards;
        Iterator iterator = cards.iterator();
        long taskId = this.taskId;
        int size = 0;
        // Linear search: i ends as the index of the first card with this taskId, or -1. It is
        // reset on every pass and set only on a match, so duplicate IDs resolve to the earliest
        // card.
        while (true) {
            i = -1;
            if (!iterator.hasNext()) {
                break;
            }
            if (((DownloadCard) iterator.next()).taskId == taskId) {
                i = size;
                break;
            }
            size++;
        }

        int progress = this.progress;
        long bytesDone = this.bytesDone;
        long totalBytes = this.totalBytes;
        long speed = this.speed;
        long remainingTime = this.remainingTime;

        if (i >= 0) {
            DownloadCard card = (DownloadCard) cards.get(i);
            card.updateProgress(progress, bytesDone, totalBytes, speed, remainingTime);
        } else {
            int height = owner.cardHeight;
            MainActivity context = owner.activity;
            int width = owner.cardWidth;
            FrameLayout backdropRoot = owner.backdropSource;
            DownloadCard newCard = new DownloadCard(context, width, height, backdropRoot);
            newCard.taskId = taskId;
            newCard.nameText.setText(taskName);
            // Only cards created here get this listener; the completion card that CardStatusTask
            // creates does not.
            newCard.dismissListener = new DelayedActivityTask(owner, taskId, 1);
            owner.addCard(newCard);
            
            // The numbers are copied into the task now, so the reveal shows this report even if
            // later reports arrive before it runs.
            CardRevealTask revealTask = new CardRevealTask(newCard, progress, bytesDone, totalBytes, speed, remainingTime);
            newCard.cardView.post(revealTask);
        }
    }
}
