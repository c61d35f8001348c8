/*
 * Pairs the key CARD_CREATE_MODE with a text value and passes both to the base parameter class;
 * two ready-made values, ADD_CARD and EDIT_CARD, carry their own names as text.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class CardCreateModeParam extends FlurryBaseParam {

    private static final String CARD_CREATE_MODE = "CARD_CREATE_MODE";

    public CardCreateModeParam(FlurryBaseParamValue value) {
        super(CARD_CREATE_MODE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value ADD_CARD = new Value("ADD_CARD");
        public static final Value EDIT_CARD = new Value("EDIT_CARD");

        /**
         * The constructor is public, so callers are not limited to the two constants; any string
         * is handed to the base value as is.
         */
        public Value(String value) {
            super(value);
        }
    }

}
