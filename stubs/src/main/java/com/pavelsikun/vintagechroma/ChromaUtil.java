// Replacement for vintage-chroma (not served): colour formatting.
package com.pavelsikun.vintagechroma;

public final class ChromaUtil {

    /** "#RRGGBB", or "#AARRGGBB" with alpha. */
    public static String getFormattedColorString(int color, boolean showAlpha) {
        return showAlpha ? String.format("#%08X", color) : String.format("#%06X", 0xFFFFFF & color);
    }
}
