package util;

/**
 * Separable box blur on ARGB pixels, used by FrostedGlassView's software path; three
 * horizontal + vertical pass pairs approximate a Gaussian.
 */
public final class BoxBlur {
    /** Blur radius in pixels of the quarter-size capture. */
    public static final int RADIUS = 2;

    private BoxBlur() {
    }

    /**
     * One box pass from src into dst, along rows (horizontal) or columns; each channel is the
     * mean of the 2 * RADIUS + 1 neighbours, with edge pixels repeated past the border.
     */
    public static void boxBlurPass(int[] src, int[] dst, int w, int h, boolean horizontal) {
        // src and dst must be different arrays: pixels up to RADIUS behind the write position are
        // read again after dst is written.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        // Neighbours along a row are 1 apart, along a column w apart. base is the row start or the
        // column index.
        int step = horizontal ? 1 : w;
        int window = RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the window for position 0. With RADIUS 2, indices -2 and -1 both clamp to the
            // first pixel, so it counts three times.
            for (int k = -RADIUS; k <= RADIUS; k++) {
                int p = src[base + clamp(k, length) * step];
                // The unsigned shift keeps alpha in 0..255 where a signed shift would go negative.
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // The sum of 5 values of at most 255 fits easily. Integer division truncates, so
                // each pass can only darken by rounding.
                dst[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window: drops i - RADIUS and adds i + RADIUS + 1, giving the sums for
                // i + 1. The last step's result is unused.
                int out = src[base + clamp(i - RADIUS, length) * step];
                int in = src[base + clamp(i + RADIUS + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
