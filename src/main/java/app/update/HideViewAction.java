package app.update;

// Hides the card view, then runs the wrapped callback.
public final class HideViewAction extends d1.h implements c1.a_2 {
    public final DownloadCard owner;
    public final d1.h callback;

    /**
     * The callback must also extend d1.h, or the cast throws ClassCastException at construction.
     */
    public HideViewAction(DownloadCard owner, c1.a_2 callback) {
        super(0);
        this.owner = owner;
        this.callback = (d1.h) callback;
    }

    @Override
    public final Object a() {
        // The value 8 is View.GONE, so the card also gives up its layout space, not just its
        // visibility.
        owner.card.setVisibility(8);
        ((c1.a_2) callback).a();
        // The card is hidden before the callback runs, so the callback sees it already gone.
        return R0.h.c;
    }
}
