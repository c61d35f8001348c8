/*
 * Pairs the key CARDS_LIST_TYPE with a text value and passes both to the base parameter class.
 * Eight preset values are offered, each carrying its own constant name as text, for example NEARBY
 * gives "NEARBY".
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class CardListTypeParam extends FlurryBaseParam {

    private static final String CARDS_LIST_TYPE = "CARDS_LIST_TYPE";

    /**
     * Accepts any base value, so a value from another parameter class would also compile here.
     */
    public CardListTypeParam(FlurryBaseParamValue value) {
        super(CARDS_LIST_TYPE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value MY_CARDS = new Value("MY_CARDS");
        public static final Value NEARBY = new Value("NEARBY");
        public static final Value LAST_SEEN = new Value("LAST_SEEN");
        public static final Value ALL = new Value("ALL");
        public static final Value NEW = new Value("NEW");
        public static final Value SCANNED = new Value("SCANNED");
        public static final Value WITHOUT_OCR = new Value("WITHOUT_OCR");
        public static final Value CUSTOM_FOLDER = new Value("CUSTOM_FOLDER");

        /**
         * Public, so strings beyond the eight presets can be supplied.
         */
        public Value(String value) {
            super(value);
        }
    }
}
