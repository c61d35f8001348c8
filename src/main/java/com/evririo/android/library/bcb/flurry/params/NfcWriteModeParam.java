/*
 * Pairs the key NFC_WRITE_MODE with a text value and passes both to the base parameter class; four
 * preset values each carry their constant name as text.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class NfcWriteModeParam extends FlurryBaseParam {

    private static final String NFC_WRITE_MODE = "NFC_WRITE_MODE";

    /**
     * Any base value is accepted, not only the nested Value presets.
     */
    public NfcWriteModeParam(FlurryBaseParamValue value) {
        super(NFC_WRITE_MODE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value GOOGLE_PLAY_FREE = new Value("GOOGLE_PLAY_FREE");
        public static final Value GOOGLE_PLAY_PRO = new Value("GOOGLE_PLAY_PRO");
        public static final Value CUSTOM_LINK = new Value("CUSTOM_LINK");
        public static final Value BCB_CLOUD_LINK = new Value("BCB_CLOUD_LINK");

        /**
         * Public, so other strings can be passed beside the four presets.
         */
        public Value(String value) {
            super(value);
        }
    }
}
