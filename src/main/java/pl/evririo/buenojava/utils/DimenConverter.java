/*
 * Converts a length in dp to whole pixels by multiplying by the display density and rounding to
 * the nearest integer.
 */
package pl.evririo.buenojava.utils;

import android.content.Context;

public class DimenConverter {

    private DimenConverter() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
