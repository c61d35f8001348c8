/*
 * Labels a yes/no setting with the fixed key ALWAYS_ASK_ABOUT_ACCOUNT_STATE and hands the key and
 * the caller's value to the yes/no base class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;
import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseYesNoParam;

public class AlwaysAskAboutAccountStateParam extends FlurryBaseYesNoParam {

    private static final String ALWAYS_ASK_ABOUT_ACCOUNT_STATE = "ALWAYS_ASK_ABOUT_ACCOUNT_STATE";

    /**
     * Any base value is accepted here; only the key is fixed by this class.
     */
    public AlwaysAskAboutAccountStateParam(FlurryBaseParam.FlurryBaseParamValue value) {
        super(ALWAYS_ASK_ABOUT_ACCOUNT_STATE, value);
    }
}
