/*
 * Extends the platform AlertDialog with a Builder that changes one dialog instance directly
 * instead of collecting parameters, so create() returns the same object the setters changed. A
 * list backed by an adapter is built here as a plain ListView and set as the dialog's custom view,
 * and getListView returns that view when it exists. A tap on an item goes to the caller's click
 * listener with the item position, then dismisses the dialog.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/** The platform AlertDialog under the app's own type, as its Builder creates it. */
public class AlertDialog extends android.app.AlertDialog {

    /**
     * Set only by Builder.setAdapter; it stays null for dialogs without an adapter list.
     */
    private ListView listView;

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public ListView getListView() {
        // Returns the view from setAdapter when there is one, else the platform's own list.
        return listView != null ? listView : super.getListView();
    }

    /**
     * Each setter applies to the one dialog that create() and show() return.
     */
    public static class Builder {

        private final Context context;
        /**
         * The dialog is created in the constructor, so every Builder call changes this same
         * dialog, and repeated create() calls return one object.
         */
        private final AlertDialog dialog;

        public Builder(Context context) {
            // The one-argument constructor passes theme 0 on to the dialog constructor.
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            this.context = context;
            this.dialog = new AlertDialog(context, theme);
        }

        public Builder setTitle(int titleResId) {
            return setTitle(context.getText(titleResId));
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageResId) {
            return setMessage(context.getText(messageResId));
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textResId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textResId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setNeutralButton(int textResId, DialogInterface.OnClickListener listener) {
            // Unlike the positive and negative setters, this one accepts only a resource id.
            dialog.setButton(BUTTON_NEUTRAL, context.getText(textResId), listener);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setView(View view, int left, int top, int right, int bottom) {
            dialog.setView(view, left, top, right, bottom);
            return this;
        }

        /**
         * A tap on an item reports its position to the listener, if any, and dismisses the dialog.
         */
        public Builder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            // Each call replaces the list. A later setView replaces the list as the dialog's
            // content, yet getListView still returns the list.
            dialog.listView = new ListView(context);
            dialog.listView.setAdapter(adapter);
            dialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // The dialog itself, not the ListView, is passed as the DialogInterface,
                        // with the tapped position as which.
                        listener.onClick(dialog, position);
                    }
                    // The dialog is dismissed after the listener runs, and also when no listener
                    // was given.
                    dialog.dismiss();
                }
            });
            dialog.setView(dialog.listView);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public AlertDialog create() {
            // Nothing is built here: the dialog already exists and is returned without being
            // shown.
            return dialog;
        }

        public AlertDialog show() {
            // Shows the same dialog that create() would return, then returns it.
            dialog.show();
            return dialog;
        }
    }
}
