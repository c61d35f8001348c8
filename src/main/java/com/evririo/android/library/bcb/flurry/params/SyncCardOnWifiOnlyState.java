/*
 * Labels a yes/no setting with the fixed key SYNC_CARD_ON_WIFI_ONLY_STATE and hands the key and
 * the caller's value to the yes/no base class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;
import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseYesNoParam;

public class SyncCardOnWifiOnlyState extends FlurryBaseYesNoParam {

    /**
     * Public, unlike the private keys in the other parameter classes, so other code can read this
     * key string directly.
     */
    public static final String SYNC_CARD_ON_WIFI_ONLY_STATE = "SYNC_CARD_ON_WIFI_ONLY_STATE";

    public SyncCardOnWifiOnlyState(FlurryBaseParam.FlurryBaseParamValue value) {
        super(SYNC_CARD_ON_WIFI_ONLY_STATE, value);
    }
}
