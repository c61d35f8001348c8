/*
 * Pairs the key CARD_DETAILS_SOURCE with a text value and passes both to the base parameter class.
 * The nested Value offers eight presets whose strings match their constant names, such as
 * CARD_SCANNED carrying "CARD_SCANNED".
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class CardDetailsSource extends FlurryBaseParam {

    private static final String CARD_DETAILS_SOURCE = "CARD_DETAILS_SOURCE";

    /**
     * The parameter type is the base value class, so any value subclass is accepted, not only this
     * class's nested Value.
     */
    public CardDetailsSource(FlurryBaseParamValue value) {
        super(CARD_DETAILS_SOURCE, value);
    }

    /**
     * Presets are static instances created once when the class loads and shared by every caller;
     * further values can still be built through the public constructor.
     */
    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value CARDS_LIST_NORMAL = new Value("CARDS_LIST_NORMAL");
        public static final Value CARDS_LIST_CAROUSEL = new Value("CARDS_LIST_CAROUSEL");
        public static final Value CARD_RECEIVED_FROM_BT = new Value("CARD_RECEIVED_FROM_BT");
        public static final Value CARD_RECEIVED_FROM_EMAIL = new Value("CARD_RECEIVED_FROM_EMAIL");
        public static final Value CARD_RECEIVED_FROM_LINK = new Value("CARD_RECEIVED_FROM_LINK");
        public static final Value CARD_RECEIVED_FROM_PUSH = new Value("CARD_RECEIVED_FROM_PUSH");
        public static final Value CARD_FROM_WIDGET = new Value("CARD_FROM_WIDGET");
        public static final Value CARD_SCANNED = new Value("CARD_SCANNED");

        public Value(String value) {
            super(value);
        }
    }
}
