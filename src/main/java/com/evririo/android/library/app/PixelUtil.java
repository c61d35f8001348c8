/*
 * Converts density-independent pixels to pixels, rounded to the nearest whole pixel: 10 dp at
 * density 1.5 gives 15.
 */
package com.evririo.android.library.app;

import android.content.Context;

public class PixelUtil {

    private PixelUtil() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
