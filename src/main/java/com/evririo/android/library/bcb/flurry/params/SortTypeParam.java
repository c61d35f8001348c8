/*
 * Pairs the key SORT_TYPE with a text value and passes both to the base parameter class. Six
 * preset values are offered, each carrying its constant name as text, for example MOST_USED gives
 * "MOST_USED".
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class SortTypeParam extends FlurryBaseParam {

    private static final String SORT_TYPE = "SORT_TYPE";

    /**
     * Any base value is accepted, not only this class's nested Value.
     */
    public SortTypeParam(FlurryBaseParamValue value) {
        super(SORT_TYPE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value FIRST_NAME = new Value("FIRST_NAME");
        public static final Value LAST_NAME = new Value("LAST_NAME");
        public static final Value COMPANY_NAME = new Value("COMPANY_NAME");
        public static final Value ADDED_RECENTLY = new Value("ADDED_RECENTLY");
        public static final Value USED_RECENTLY = new Value("USED_RECENTLY");
        public static final Value MOST_USED = new Value("MOST_USED");

        /**
         * Public, so sort strings other than the six presets can be sent.
         */
        public Value(String value) {
            super(value);
        }
    }
}
