/*
 * Pairs a fixed key with one of two preset text values, CLOUD_BANNER or LOGIN_SCREEN, and passes
 * both to the base parameter class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class CreateAccountSourceParam extends FlurryBaseParam {

    /**
     * The key string actually used is "ACCOUNT_SOURCE", which differs from the constant's name;
     * the literal is what reaches the base class.
     */
    private static final String CREATE_ACCOUNT_SOURCE = "ACCOUNT_SOURCE";

    public CreateAccountSourceParam(FlurryBaseParamValue value) {
        super(CREATE_ACCOUNT_SOURCE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        public static final Value CLOUD_BANNER = new Value("CLOUD_BANNER");
        public static final Value LOGIN_SCREEN = new Value("LOGIN_SCREEN");

        public Value(String value) {
            super(value);
        }
    }

}
