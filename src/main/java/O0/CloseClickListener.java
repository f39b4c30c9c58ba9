package O0;

import android.view.View;

import app.update.DelayedActivityTask;
import app.update.DownloadCard;

/**
 * Kind 4: the card's close icon runs the card's dismiss listener, which cancels the download.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final int kind;
    public final DownloadCard card;

    public CloseClickListener(int kind, DownloadCard card) {
        this.kind = kind;
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 4: {
                DelayedActivityTask listener = card.dismissListener;
                if (listener != null) {
                    listener.invoke();
                }
                return;
            }
            default:
                return;
        }
    }
}
