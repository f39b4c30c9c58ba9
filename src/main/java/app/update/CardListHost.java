package app.update;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.download.DownloadState;
import app.download.DownloadStateDispatcher;
import cn.evralin.pan.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Keeps the floating download cards in a vertical container and feeds them the download states
 * the dispatcher hands out: status 0 is progress, 1 finished with a path, 2 failed or cancelled.
 * register() adds it to the dispatcher's listeners (MainActivity.onCreate); unregister() takes it
 * out (onDestroy).
 */
public final class CardListHost implements Function1<DownloadState, Unit> {
    public final ArrayList<DownloadCard> cards = new ArrayList<>();
    public final LinearLayout cardContainer;
    public final FrameLayout backdropSource;
    public final MainActivity activity;
    public final Context context;
    public final Handler handler;
    // Upper bounds; DownloadCard clamps them to the screen. 104 dp fits the finished layout.
    public final int cardWidth;
    public final int cardHeight;

    public CardListHost(MainActivity activity, LinearLayout cardContainer, FrameLayout backdropSource) {
        this.activity = activity;
        this.context = activity;
        this.handler = activity.handler;
        this.cardContainer = cardContainer;
        this.backdropSource = backdropSource;
        float density = activity.getResources().getDisplayMetrics().density;
        this.cardWidth = (int) (280 * density);
        this.cardHeight = (int) (120 * density);
    }

    public final void register() {
        DownloadStateDispatcher.listeners.addIfAbsent(this);
    }

    public final void unregister() {
        DownloadStateDispatcher.listeners.remove(this);
    }

    @Override
    public final Unit invoke(DownloadState state) {
        switch (state.status) {
            case 0:
                handler.post(new UpsertCardTask(this, state.progress, state.downloadedBytes, state.totalBytes,
                        state.speedBytesPerSec, state.etaSeconds, state.downloadId, state.fileName));
                break;
            case 1:
                handler.post(new CardStatusTask(this, state.fileName, state.outputPath, state.downloadId, 0));
                break;
            case 2:
                String message = state.errorMessage == null ? "" : state.errorMessage;
                handler.post(new CardStatusTask(this, state.fileName, message, state.downloadId, 1));
                break;
            default:
                break;
        }
        return Unit.INSTANCE;
    }

    public final void addCard(DownloadCard card) {
        cards.add(card);
        cardContainer.addView(card.cardView);
    }

    public final void dismissCard(long taskId) {
        leave(taskId, 0);
    }

    public final void removeCard(long taskId) {
        leave(taskId, 1);
    }

    /**
     * Takes the card out of the list at once, so a second removal for the same task finds nothing,
     * records the tops of the views below it, then lets the card animate out.
     */
    private void leave(long taskId, int mode) {
        DownloadCard card = null;
        for (DownloadCard c : cards) {
            if (c.taskId == taskId) {
                card = c;
                break;
            }
        }
        if (card == null) {
            return;
        }
        cards.remove(card);
        int index = cardContainer.indexOfChild(card.cardView);
        HashMap<View, Integer> tops = new HashMap<>();
        for (int i = index + 1; index >= 0 && i < cardContainer.getChildCount(); i++) {
            View child = cardContainer.getChildAt(i);
            tops.put(child, child.getTop());
        }
        card.dismiss(new CardRemovalLambda(this, card, Math.max(index, 0), tops, mode));
    }
}
