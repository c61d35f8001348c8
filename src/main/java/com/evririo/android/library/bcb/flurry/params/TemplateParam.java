/*
 * Pairs the fixed key TEMPLATE with a value built from a long number and passes both to the shared
 * parameter base class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class TemplateParam extends FlurryBaseParam {

    private static final String TEMPLATE = "TEMPLATE";

    public TemplateParam(FlurryBaseParamValue value) {
        super(TEMPLATE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        /**
         * The number becomes its decimal text, so 12L gives "12".
         */
        public Value(long value) {
            super(String.valueOf(value));
        }
    }

}
