/*
 * Specializes the base parameter for yes/no flags: its Value type turns true into "YES" and false
 * into "NO", and the base class stores that string.
 */
package com.evririo.android.library.bcb.flurry.params.base;

/**
 * Base param YES NO
 */
public class FlurryBaseYesNoParam extends FlurryBaseParam {

    private static final String YES = "YES";
    private static final String NO = "NO";

    public FlurryBaseYesNoParam(String paramName, FlurryBaseParamValue value) {
        super(paramName, value);
    }

    public static class Value extends FlurryBaseParamValue{

        public Value(boolean value) {
            super(value ? YES : NO);
        }
    }
}
