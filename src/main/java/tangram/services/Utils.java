package tangram.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Pomocne funkcie.
 */
public final class Utils {
    private Utils() {
        // Instances of this class are not allowed
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Joins a and b with the separator when both are non-empty, otherwise gives the non-empty one.
     */
    public static String strExt(String a, String separator, String b) {
        if (isEmpty(a)) {
            return b;
        }
        if (isEmpty(b)) {
            return a;
        }
        return a + separator + b;
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The condition column='value' with quotes doubled, or column IS NULL for null.
     */
    public static String filterEquals(String column, String value) {
        if (value == null) {
            return column + " IS NULL";
        }
        return column + "=" + quote(value);
    }

    /**
     * The condition column IN('a','b'), or null for no items, so that strExt leaves the filter
     * alone.
     */
    public static String filterIn(String column, String[] items) {
        if (items == null || items.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(column).append(" IN(");
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quote(items[i]));
        }
        return sb.append(')').toString();
    }

    /**
     * Splits the text at the separator; pieces are trimmed and empty ones dropped, and null gives
     * none.
     */
    public static String[] strTokenizeAndTrim(String text, char separator) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
                item = item.trim();
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new String[0]);
    }

    /**
     * At most the first n characters of the text; null stays null.
     */
    public static String strLeft(String text, int n) {
        if (text == null || text.length() <= n) {
            return text;
        }
        return text.substring(0, n);
    }

    /**
     * The text cut to at most n characters; null stays null.
     */
    public static String strTruncate(String text, int n) {
        return strLeft(text, n);
    }
}
