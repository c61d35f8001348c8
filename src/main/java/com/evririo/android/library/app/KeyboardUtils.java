/*
 * Hides the soft keyboard from a fragment's window.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideKeyboard(Fragment fragment) {
        View view = fragment.getView();
        // Before the fragment's view exists or after it is destroyed, there is no window token, so
        // nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
