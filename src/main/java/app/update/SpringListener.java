package app.update;

/**
 * Binds one indicator spring to the animator; springIndex 0, 1, 2 match scale, width and alpha
 * springs.
 */
public final class SpringListener {
    public final int springIndex;
    public final JellyDockAnimator animator;

    public SpringListener(JellyDockAnimator jellyDockAnimator, int i) {
        this.springIndex = i;
        this.animator = jellyDockAnimator;
    }
}
