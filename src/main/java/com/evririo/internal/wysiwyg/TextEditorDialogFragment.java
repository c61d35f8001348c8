/*
 * Shows a single EditText prefilled with the text given to newInstance, cursor at the end, and on
 * OK passes the edited string to a TextEditorCallback. The callback is the host activity when it
 * implements the interface, otherwise the parent fragment; with neither, attaching throws
 * IllegalStateException. Only a fragment without a parent is retained across recreation, and for a
 * retained one the dialog's dismiss message is cleared when its view is destroyed.
 */
package com.evririo.internal.wysiwyg;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.EditText;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;

import mobi.valdalia.R;

public class TextEditorDialogFragment extends BaseDialogFragment {

	private static final String TEXT = "TEXT";

	private TextEditorCallback callback;

	private String text;
	private EditText editText;

	public static TextEditorDialogFragment newInstance(String text) {
		Bundle arguments = new Bundle();
		arguments.putString(TEXT, text);

		TextEditorDialogFragment myFragment = new TextEditorDialogFragment();
		myFragment.setArguments(arguments);

		return myFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity is checked first, so if both the activity and the parent fragment implement
		// the callback, the activity receives the text.
		if (activity instanceof TextEditorCallback) {
			callback = (TextEditorCallback) activity;
		} else if (getParentFragment() instanceof TextEditorCallback) {
			callback = (TextEditorCallback) getParentFragment();
		} else {
			throw new IllegalStateException(activity.getClass()
					.getSimpleName()
					+ " must implement "
					+ TextEditorCallback.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nested fragments cannot be retained, so retention is turned on only for a top-level
		// instance.
		setRetainInstance(getParentFragment() == null);
		text = getArguments().getString(TEXT);
	}

	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		editText = (EditText) getActivity().getLayoutInflater().inflate(
				R.layout.fragment_text_editor_dialog, null);
		editText.setText(text);
		// Moves the cursor after the last character, e.g. text "abc" gives selection 3.
		editText.setSelection(editText.getText().length());

		// 16dp converted to pixels for the screen density and truncated to int, e.g. 32 px at
		// density 2.0, used as padding on all four sides.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics());

		alertDialogBuilder.setTitle(R.string.edit);
		alertDialogBuilder.setView(editText, padding, padding, padding,
				padding);
		alertDialogBuilder.setNegativeButton(R.string.alert_button_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityHelper.dismissDialog(dialog);
					}
				});

		alertDialogBuilder.setPositiveButton(R.string.alert_button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the field at click time, so an emptied field passes an empty
						// string, not null.
						callback.onTextEdited(editText.getText().toString());
					}
				});

		return alertDialogBuilder.create();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained dialog from being dismissed as its view
		// is torn down.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	public interface TextEditorCallback {
		public void onTextEdited(String text);
	}
}
