/*
 * Pairs the key CREATE_ACCOUNT_PAGE with a page number turned into text and passes both to the
 * base parameter class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;

public class CreateAccountTutorialPageParam extends FlurryBaseParam {

    private static final String CREATE_ACCOUNT_PAGE = "CREATE_ACCOUNT_PAGE";

    public CreateAccountTutorialPageParam(FlurryBaseParamValue value) {
        super(CREATE_ACCOUNT_PAGE, value);
    }

    public static class Value extends FlurryBaseParam.FlurryBaseParamValue {

        /**
         * Page 3 becomes "3"; 0 or -2 likewise become "0" and "-2".
         */
        public Value(int page) {
            super(String.valueOf(page));
        }
    }

}
