/*
 * Wraps the platform calls for showing and dismissing plain dialogs, dialog fragments and a
 * progress indicator, and does nothing when the activity is null or finishing. The simple-dialog
 * overloads go from resource ids to strings, then to one method that builds an AlertDialog with a
 * single OK button and passes it to showDialog. The progress indicator lives in one static field
 * that every caller shares, so each show first hides the previous indicator. A last helper reads a
 * raw resource whole into a string.
 */
package com.evririo.android.library.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.Scanner;

import mobi.valdalia.R;

/**
 * Shows and dismisses dialogs, dialog fragments and the one activity indicator of the app.
 */
public class ActivityHelper {

    /**
     * Shared by all callers across activities: the indicator shown last, or null after
     * hideActivityIndicator or when the activity could not show one.
     */
    private static ProgressDialog activityIndicator;

    private ActivityHelper() {
    }

    public static void showSimpleDialog(Activity activity, int titleResId, int messageResId) {
        showSimpleDialog(activity, titleResId, messageResId, null);
    }

    public static void showSimpleDialog(Activity activity, int titleResId, int messageResId, DialogInterface.OnDismissListener listener) {
        if (activity != null) {
            // Resource ids are resolved through the activity, so a null activity must return here
            // before any lookup.
            showSimpleDialog(activity, activity.getString(titleResId), activity.getString(messageResId), listener);
        }
    }

    public static void showSimpleDialog(Activity activity, String title, String message) {
        showSimpleDialog(activity, title, message, null);
    }

    public static void showSimpleDialog(Activity activity, String title, String message, DialogInterface.OnDismissListener listener) {
        if (activity != null) {
            // The OK button has no click listener, so pressing it just dismisses the dialog, and
            // that is what fires the dismiss listener.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setNeutralButton(R.string.alert_button_ok, null).create();
            dialog.setOnDismissListener(listener);
            showDialog(activity, dialog);
        }
    }

    /**
     * A null dialog, or an activity that is gone or finishing, shows nothing.
     */
    public static void showDialog(Activity activity, Dialog dialog) {
        if (activity != null && !activity.isFinishing() && dialog != null) {
            dialog.show();
        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs the transaction at once, so getDialog() works right after this call.
     */
    public static void showFragmentDialog(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
        dialog.show(fragmentManager, tag);
        fragmentManager.executePendingTransactions();
    }

    public static void showFragmentDialog(DialogFragment dialog, FragmentManager fragmentManager) {
        // The fragment's simple class name is the tag, so two dialogs of the same class get the
        // same tag.
        showFragmentDialog(dialog, fragmentManager, dialog.getClass().getSimpleName());
    }

    /**
     * A dialog fragment that was never shown is left alone.
     */
    public static void dismissFragmentDialog(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
    }

    public static void dismissAllowingStateLossFragmentDialog(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void showActivityIndicator(Activity activity) {
        showActivityIndicator(activity, R.string.common_progress);
    }

    public static void showActivityIndicator(Activity activity, int messageResId) {
        if (activity != null) {
            showActivityIndicator(activity, activity.getString(messageResId), false, null);
        }
    }

    /**
     * Replaces the indicator that is showing, if any.
     */
    public static void showActivityIndicator(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
        // The old indicator is hidden before the activity check, so even a finishing activity
        // removes the old one and leaves the field null.
        hideActivityIndicator();
        if (activity != null && !activity.isFinishing()) {
            // The indicator is indeterminate. When cancelable is false, the back key does not
            // close it; otherwise the listener, which may be null, hears the cancel.
            activityIndicator = ProgressDialog.show(activity, null, message, true, cancelable, listener);
        }
    }

    public static void hideActivityIndicator() {
        if (activityIndicator != null && activityIndicator.isShowing()) {
            activityIndicator.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so no stale dialog stays
        // referenced.
        activityIndicator = null;
    }

    public static String getRawFileContent(int rawResId, Context context) {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token.
        Scanner scanner = new Scanner(context.getResources().openRawResource(rawResId), "UTF-8").useDelimiter("\\A");
        // An empty resource has no token, which gives an empty string instead of an exception.
        String content = scanner.hasNext() ? scanner.next() : "";
        // Closing the scanner also closes the resource stream it wraps.
        scanner.close();
        return content;
    }
}
