/*
 * Pairs the key CARD_TYPE with a text value and passes both to the base parameter class; four
 * preset values each carry their constant name as text.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class CardTypeParam extends FlurryBaseParam {

    private static final String CARD_TYPE = "CARD_TYPE";

    /**
     * Any base value is accepted; the key is the only part fixed here.
     */
    public CardTypeParam(FlurryBaseParamValue value) {
        super(CARD_TYPE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value MY_CARD = new Value("MY_CARD");
        public static final Value CONTACT_CARD = new Value("CONTACT_CARD");
        public static final Value IMPORTED_CARD = new Value("IMPORTED_CARD");
        public static final Value EXAMPLE_CARD = new Value("EXAMPLE_CARD");

        /**
         * Public, so callers may pass strings other than the four presets.
         */
        public Value(String value) {
            super(value);
        }
    }
}
