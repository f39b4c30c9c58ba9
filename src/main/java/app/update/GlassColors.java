/*
 * Shared near-white ARGB colours for the glass look; FrostedGlassView uses FROST_COLOR as its
 * starting tint and a gradient from HIGHLIGHT_COLOR to RIM_COLOR for its fallback.
 */
package app.update;

import android.graphics.Color;

public abstract class GlassColors {
    public static final int FROST_COLOR = Color.argb(130, 255, 255, 255);
    public static final int HIGHLIGHT_COLOR = Color.argb(204, 255, 255, 255);
    public static final int RIM_COLOR = Color.argb(184, 247, 249, 255);
    public static final int[] SHEEN_COLORS = {
        Color.argb(217, 255, 255, 255),
        Color.argb(77, 255, 255, 255),
        Color.argb(0, 255, 255, 255)
    };
    public static final int[] EDGE_COLORS = {
        Color.argb(66, 255, 255, 255),
        Color.argb(22, 255, 255, 255),
        Color.argb(0, 255, 255, 255),
        Color.argb(10, 187, 222, 251)
    };
    public static final int SHADOW_COLOR = Color.argb(92, 255, 255, 255);
    /**
     * The same int value as SHADOW_COLOR under a second name.
     */
    public static final int DEFAULT_SHADOW_COLOR = SHADOW_COLOR;
}
