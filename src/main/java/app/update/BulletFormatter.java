package app.update;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Trims a changelog line and prefixes a bullet unless it already starts with a list marker.
 */
public final class BulletFormatter extends Lambda implements Function1 {

    /**
     * Shared single instance, since the formatter has no state.
     */
    public static final BulletFormatter instance;

    static {
        BulletFormatter bulletFormatter = new BulletFormatter(1);
        instance = bulletFormatter;
    }

    public BulletFormatter(int n) {
        super(n);
    }

    @Override
    public final Object invoke(Object object) {
        String string = (String) object;
        CharSequence s = (j1.d_2.g0(string));
        String strCs = s.toString();
        // Lines already marked with "-", "•" or "*" are kept as they are, so markers are never
        // doubled.
        if (j1.l_2.O(strCs, "-", false) || j1.l_2.O(strCs, "•", false) || j1.l_2.O(strCs, "*", false)) {
            return strCs;
        }
        // e.g. "  fixed crash " becomes "• fixed crash".
        return "• " + strCs;
    }
}
