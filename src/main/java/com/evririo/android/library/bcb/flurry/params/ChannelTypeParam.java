/*
 * Pairs the key CHANNEL_TYPE with a text value and passes both to the base parameter class. Seven
 * preset values are offered, each carrying its constant name as text, such as SMS giving "SMS".
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class ChannelTypeParam extends FlurryBaseParam {

    private static final String CHANNEL_TYPE = "CHANNEL_TYPE";

    /**
     * Any base value is accepted, not only this class's nested Value.
     */
    public ChannelTypeParam(FlurryBaseParamValue value) {
        super(CHANNEL_TYPE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value NFC = new Value("NFC");
        public static final Value BLUETOOTH = new Value("BLUETOOTH");
        public static final Value GENERATE_QR_CODE = new Value("GENERATE_QR_CODE");
        public static final Value SCAN_QR_CODE = new Value("SCAN_QR_CODE");
        public static final Value SMS = new Value("SMS");
        public static final Value EMAIL = new Value("EMAIL");
        public static final Value EMAIL_MULTIPLE = new Value("EMAIL_MULTIPLE");

        /**
         * Public, so strings outside the seven presets can also be sent.
         */
        public Value(String value) {
            super(value);
        }
    }

}
