/*
 * Labels a yes/no setting with the fixed key TEXT_EDITED and hands the key and the caller's value
 * to the yes/no base class.
 */
package com.evririo.android.library.bcb.flurry.params;

import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;
import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseYesNoParam;

public class TextEditedParam extends FlurryBaseYesNoParam {

    private static final String TEXT_EDITED = "TEXT_EDITED";

    public TextEditedParam(FlurryBaseParam.FlurryBaseParamValue value) {
        super(TEXT_EDITED, value);
    }
}
