package app.update;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.evralin.pan.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import E.PathRunnable;
import V.CardEndAction;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 handles a finished-with-path event. Any other mode handles a terminal message, where a
 * message containing a cancel marker counts as a cancel and anything else as a failure.
 */
public final class CardStatusTask implements Runnable {
    public final int mode;
    public final CardListHost owner;
    public final String taskName;
    public final String message;
    public final long taskId;

    public CardStatusTask(CardListHost owner, String taskName, String message, long taskId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.taskName = taskName;
        this.message = message;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CardListHost owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                String name = this.taskName;
                Intrinsics.checkNotNullParameter(name, "$name");
                String path = this.message;
                Intrinsics.checkNotNullParameter(path, "$path");

                int i;
                ArrayList cards = owner.cards;
                Iterator iterator = cards.iterator();
                long taskId = this.taskId;
                int size = 0;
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

                // If no card exists yet, one is created just to show the path, and it is dismissed
                // after 5 s regardless.
                if (i < 0) {
                    int height = owner.cardHeight;
                    MainActivity context = owner.activity;
                    int width = owner.cardWidth;
                    FrameLayout backdropRoot = owner.backdropSource;
                    DownloadCard newCard = new DownloadCard(context, width, height, backdropRoot);
                    newCard.taskId = taskId;
                    newCard.nameText.setText(name);
                    owner.addCard(newCard);
                    // The card starts invisible off to the side; show() slides it in first.
                    newCard.show();
                    
                    PathRunnable showPathTask = new PathRunnable(newCard, 4, path);
                    newCard.cardView.post(showPathTask);
                    
                    Handler handler = owner.handler;
                    DelayedCardAction dismissAction = new DelayedCardAction(owner, taskId, 0);
                    handler.postDelayed(dismissAction, 5000L);
                } else {
                    DownloadCard existingCard = (DownloadCard) cards.get(i);
                    
                    TextView nameText = existingCard.nameText;
                    nameText.setText(name);
                    
                    DelayedActivityTask callback = new DelayedActivityTask(owner, taskId, 0);
                    
                    // The progress details fade out over 120 ms before the end action swaps in the
                    // path, so the texts never overlap.
                    existingCard.detailLayout.animate()
                            .alpha(0.0f)
                            .setDuration(120L)
                            .withEndAction(new CardEndAction(existingCard, path, callback, 1))
                            .start();
                }
                return;

            default:
                CardListHost owner2 = this.owner;
                Intrinsics.checkNotNullParameter(owner2, "this$0");
                String name2 = this.taskName;
                Intrinsics.checkNotNullParameter(name2, "$name");
                String err = this.message;
                Intrinsics.checkNotNullParameter(err, "$err");

                int j;
                ArrayList cards2 = owner2.cards;
                Iterator iterator2 = cards2.iterator();
                long taskId2 = this.taskId;
                int size2 = 0;
                while (true) {
                    j = -1;
                    if (!iterator2.hasNext()) {
                        break;
                    }
                    if (((DownloadCard) iterator2.next()).taskId == taskId2) {
                        j = size2;
                        break;
                    }
                    size2++;
                }

                // Unknown task ids are ignored here; no card is created for an error or cancel.
                if (j >= 0) {
                    DownloadCard existingCard2 = (DownloadCard) cards2.get(j);

                    TextView nameText2 = existingCard2.nameText;
                    nameText2.setText(name2);

                    // The message is matched against both a localized marker and an English
                    // "cancel".
                    boolean isCancelMsg = err.contains("已取消") || err.contains("cancel");
                    Handler handler2 = owner2.handler;

                    // Status 2 carries no saved path: a cancel and a failure both end with a red name
                    // and an emptied bar, and a failure says so in red with its message below.
                    existingCard2.state = 2;
                    existingCard2.detailLayout.setVisibility(View.GONE);
                    existingCard2.completedLayout.setVisibility(View.VISIBLE);
                    existingCard2.closeButton.setVisibility(View.GONE);
                    
                    nameText2.setTextColor(Color.parseColor("#F44336"));
                    TextView doneText = existingCard2.doneText;
                    doneText.setText(isCancelMsg ? "下载任务已取消" : "下载失败");
                    doneText.setTextColor(Color.parseColor(isCancelMsg ? "#999999" : "#F44336"));
                    doneText.setTextSize(11.0f);
                    
                    existingCard2.pathText.setText(err);
                    existingCard2.pathText.setVisibility(isCancelMsg ? View.GONE : View.VISIBLE);
                    if (!isCancelMsg) {
                        // The message takes the finished card's height, which has room for two lines.
                        ValueAnimator grow = ValueAnimator.ofInt(existingCard2.cardView.getLayoutParams().height, existingCard2.collapsedHeight);
                        grow.setDuration(200L);
                        grow.addUpdateListener(new SizeUpdateListener(existingCard2, grow, 0));
                        grow.start();
                    }
                    
                    int w = existingCard2.cardView.getWidth();
                    int targetWidth = Math.max(w, existingCard2.peakWidth);
                    // After a cancel or a failure, the bar is emptied rather than filled.
                    if (targetWidth > 0) {
                        existingCard2.animateWidth(0);
                    }
                    FrostedGlassView glassView = existingCard2.backdrop;
                    glassView.hasLiveBlur = false;
                    glassView.pendingReset = false;
                    glassView.needsCapture = false;
                    glassView.retryScheduled = false;
                    glassView.invalidate();
                    
                    DelayedCardAction dismissTask = new DelayedCardAction(owner2, taskId2, 1);
                    // Removal is delayed by 2 s here; a completion (mode 0) leaves after its own delay.
                    handler2.postDelayed(dismissTask, 2000L);
                    
                    // This extra removal is also scheduled, so after a cancel or failure the card
                    // is removed at 1.5 s, before the 2 s task runs. Later removals for a task
                    // that is already gone must therefore be harmless.
                    DelayedCardAction dismissTask3 = new DelayedCardAction(owner2, taskId2, 3);
                    handler2.postDelayed(dismissTask3, 1500L);
                }
                return;
        }
    }
}
