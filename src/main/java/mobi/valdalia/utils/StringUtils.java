/*
 * True for null or a zero-length string; a blank string such as " " returns false.
 */
package mobi.valdalia.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
