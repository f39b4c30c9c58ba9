package A0;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import app.update.DownloadCard;

/**
 * Kind 1: a rounded rectangle over the whole view with the card's corner radius.
 */
public final class ClipOutlineProvider extends ViewOutlineProvider {
    public final int kind;
    public final DownloadCard card;

    public ClipOutlineProvider(int kind, DownloadCard card) {
        this.kind = kind;
        this.card = card;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        switch (this.kind) {
            case 1:
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), card.cornerRadius);
                return;
            default:
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
                return;
        }
    }
}
