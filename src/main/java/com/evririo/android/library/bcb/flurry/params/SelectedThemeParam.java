/*
 * Pairs the key SELECTED_THEME with a text value and passes both to the base parameter class,
 * offering five preset values.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class SelectedThemeParam extends FlurryBaseParam {

    private static final String SELECTED_THEME = "SELECTED_THEME";

    public SelectedThemeParam(FlurryBaseParamValue value) {
        super(SELECTED_THEME, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        /**
         * The text sent follows the string literal, not the constant name: BLUE gives "LIGHT" and
         * BROWN gives "DARK", while RED, ECRU and GREY match their names.
         */
        public static final Value BLUE = new Value("LIGHT");
        public static final Value BROWN = new Value("DARK");
        public static final Value RED = new Value("RED");
        public static final Value ECRU = new Value("ECRU");
        public static final Value GREY = new Value("GREY");

        /**
         * Public, so theme strings beyond the five presets can be supplied.
         */
        public Value(String value) {
            super(value);
        }
    }

}
