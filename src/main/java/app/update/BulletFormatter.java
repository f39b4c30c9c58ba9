package app.update;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Trims a changelog line and prefixes a bullet unless it already starts with a list marker.
 */
public final class BulletFormatter extends Lambda implements Function1 {

    /**
     * Shared single instance, since the formatter has no state.
     */
    public static final BulletFormatter instance;

    static {
        instance = new BulletFormatter(1);
    }

    public BulletFormatter(int n) {
        super(n);
    }

    @Override
    public final Object invoke(Object object) {
        String string = (String) object;
        String line = StringsKt.trim((CharSequence) string).toString();
        // Lines already marked with "-", "•" or "*" are kept as they are, so markers are never
        // doubled.
        if (StringsKt.startsWith(line, "-", false) || StringsKt.startsWith(line, "•", false) || StringsKt.startsWith(line, "*", false)) {
            return line;
        }
        // e.g. "  fixed crash " becomes "• fixed crash".
        return "• " + line;
    }
}
