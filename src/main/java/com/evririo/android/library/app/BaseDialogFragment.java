/*
 * Dialog fragment base whose application-context getter needs an attached activity.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }
}
