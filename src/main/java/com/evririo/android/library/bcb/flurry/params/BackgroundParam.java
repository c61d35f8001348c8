/*
 * Pairs the fixed key BACKGROUND with a value built from a long number and passes both to the
 * shared parameter base class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class BackgroundParam extends FlurryBaseParam {

    private static final String BACKGROUND = "BACKGROUND";

    public BackgroundParam(FlurryBaseParamValue value) {
        super(BACKGROUND, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        /**
         * The number becomes its decimal text, so 7L gives "7" and -1L gives "-1".
         */
        public Value(long value) {
            super(String.valueOf(value));
        }
    }

}
