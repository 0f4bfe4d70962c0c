/*
 * String-joining helpers; a null argument appears as the text "null".
 */
package text;

public final class StringUtil {

    private StringUtil() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends permanently to sb and returns all of its contents, not only a and b.
     */
    public static String join(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
