/*
 * Pairs the key FONT_NAME with a text value and passes both to the base parameter class. Nine
 * preset values are offered, each carrying its constant name as text, for example OPEN_SANS gives
 * "OPEN_SANS".
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class FontNameParam extends FlurryBaseParam {

    private static final String FONT_NAME = "FONT_NAME";

    /**
     * Accepts any base value, so the key is the only part this class fixes.
     */
    public FontNameParam(FlurryBaseParamValue value) {
        super(FONT_NAME, value);
    }

    /**
     * Presets are static instances created once when the class loads and shared by all callers.
     */
    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value ROBOTO = new Value("ROBOTO");
        public static final Value CANTATA_ONE = new Value("CANTATA_ONE");
        public static final Value GREAT_VIBES = new Value("GREAT_VIBES");
        public static final Value JACQUES_FRANCOIS_SHADOW = new Value("JACQUES_FRANCOIS_SHADOW");
        public static final Value RACING_SANS_ONE = new Value("RACING_SANS_ONE");
        public static final Value RADLEY = new Value("RADLEY");
        public static final Value OPEN_SANS = new Value("OPEN_SANS");
        public static final Value LATO = new Value("LATO");
        public static final Value UBUNTU = new Value("UBUNTU");

        /**
         * Public, so a font string outside the nine presets can be supplied too.
         */
        public Value(String value) {
            super(value);
        }
    }

}
