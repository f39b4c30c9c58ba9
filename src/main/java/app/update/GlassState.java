/*
 * Capture result of FrostedGlassView: PENDING until a capture decides between LIVE and FALLBACK.
 */
package app.update;

public enum GlassState {
    PENDING, LIVE, FALLBACK;

    GlassState() {
    }
}
