package app.text;

/**
 * Appends two strings to a builder and returns the whole text.
 */
public final class TextJoiner {
    private TextJoiner() {
    }

    public static String join(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
}
