package V;

import app.update.DelayedActivityTask;
import app.update.DownloadCard;

/**
 * End action of the 120 ms fade of a card's progress details. Kind 1 swaps in the finished
 * layout, restores the details' alpha and runs the callback that dismisses the card later.
 */
public final class CardEndAction implements Runnable {
    public final DownloadCard card;
    public final String path;
    public final DelayedActivityTask callback;
    public final int kind;

    public CardEndAction(DownloadCard card, String path, DelayedActivityTask callback, int kind) {
        this.card = card;
        this.path = path;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                card.showCompleted(path);
                card.detailLayout.setAlpha(1.0f);
                callback.invoke();
                return;
            default:
                return;
        }
    }
}
