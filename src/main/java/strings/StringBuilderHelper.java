package strings;

public final class StringBuilderHelper {

    private StringBuilderHelper() {
    }

    /** Appends s and then suffix, and returns the whole text. */
    public static String finish(StringBuilder sb, Object s, String suffix) {
        sb.append(s);
        sb.append(suffix);
        return sb.toString();
    }
}
