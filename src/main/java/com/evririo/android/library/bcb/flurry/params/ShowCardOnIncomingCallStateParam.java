/*
 * Labels a yes/no setting with the fixed key SHOW_CARD_ON_INCOMING_CALL_STATE and hands the key
 * and the caller's value to the yes/no base class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;
import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseYesNoParam;

public class ShowCardOnIncomingCallStateParam extends FlurryBaseYesNoParam {

    private static final String SHOW_CARD_ON_INCOMING_CALL_STATE = "SHOW_CARD_ON_INCOMING_CALL_STATE";

    /**
     * Takes any base value; only the key is fixed here.
     */
    public ShowCardOnIncomingCallStateParam(FlurryBaseParam.FlurryBaseParamValue value) {
        super(SHOW_CARD_ON_INCOMING_CALL_STATE, value);
    }
}
