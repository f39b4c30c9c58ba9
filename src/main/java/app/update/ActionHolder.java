package app.update;

/**
 * Holds one HideViewAction so it can be passed around as a single reference.
 */
public final class ActionHolder {
    public final HideViewAction inner;

    public ActionHolder(HideViewAction inner) {
        this.inner = inner;
    }
}
