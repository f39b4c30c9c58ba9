package app.update;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Hides the card view, then runs the wrapped callback.
public final class HideViewAction extends Lambda implements Function0 {
    public final DownloadCard owner;
    public final Lambda callback;

    /**
     * The callback must also extend Lambda, or the cast throws ClassCastException at construction.
     */
    public HideViewAction(DownloadCard owner, Function0 callback) {
        super(0);
        this.owner = owner;
        this.callback = (Lambda) callback;
    }

    @Override
    public final Object invoke() {
        // GONE, so the card also gives up its layout space, not just its visibility.
        owner.cardView.setVisibility(View.GONE);
        ((Function0) callback).invoke();
        // The card is hidden before the callback runs, so the callback sees it already gone.
        return Unit.INSTANCE;
    }
}
