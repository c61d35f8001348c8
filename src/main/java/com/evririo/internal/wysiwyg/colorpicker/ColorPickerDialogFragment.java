/*
 * Shows a ColorPickerView in HSV mode with decimal indicators inside an alert dialog. The picker
 * starts from the color that newInstance stored in the arguments bundle. Pressing OK hands the
 * picker's current color to a DialogPickerCallback and dismisses the dialog, while the close
 * button reports nothing. onAttach resolves that callback from the host, before the dialog exists.
 * The picker's live change events arrive here but are not acted on, because only the OK press
 * reports a color.
 */
package com.evririo.internal.wysiwyg.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.colormode.ColorMode;

import mobi.valdalia.R;

/**
 * Dialog with {@link ColorPickerView}.
 */
public class ColorPickerDialogFragment extends BaseDialogFragment implements ColorPickerView.ColorPickerListener {

    /**
     * Key under which newInstance stores the starting color and onCreateDialog reads it back.
     */
    private static final String KEY_COLOR = "color";
    /**
     * Assigned in onAttach from the host activity or the parent fragment, and read when OK is
     * pressed.
     */
    private DialogPickerCallback callback;

    @SuppressWarnings("SameParameterValue")
    public static ColorPickerDialogFragment newInstance(@ColorInt int color) {
        // The color travels in the arguments bundle, not a field, because the framework rebuilds
        // fragments through the no-argument constructor and restores only their arguments.
        Bundle args = new Bundle();
        args.putInt(KEY_COLOR, color);
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The final true turns on wysiwyg mode, which makes the picker's hex label open the hex
        // input dialog.
        final ColorPickerView pickerView = new ColorPickerView(getArguments().getInt(KEY_COLOR), ColorMode.HSV, IndicatorMode.DECIMAL, getContext(), true);
        pickerView.setColorPickerListener(this);
        builder.setView(pickerView);
        builder.setTitle(R.string.custom_background_color);
        builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker is read at click time, so the reported color is whatever the bars or
                // the hex dialog last set.
                callback.onPickerColorSelected(pickerView.getCurrentColor());
                ActivityHelper.dismissFragmentDialog(ColorPickerDialogFragment.this);
            }
        });
        // No listener is set for this button, so closing the dialog never reaches the callback.
        builder.setNegativeButton(R.string.close, null);
        AlertDialog ad = builder.create();

        return ad;
    }

    /**
     * The chosen color is reported only from the OK button, so per-change events need no handling
     * here.
     */
    @Override
    public void onColorChange(@ColorInt int color) {

    }

    @Override
    public void onPickerActive() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context is checked before the parent fragment. A host that implements
        // neither fails here at attach time, not later when OK is pressed.
        if (context instanceof DialogPickerCallback) {
            callback = (DialogPickerCallback) context;
        } else if (getParentFragment() instanceof DialogPickerCallback) {
            callback = (DialogPickerCallback) getParentFragment();
        } else {
            throw new IllegalStateException(context.getClass().getSimpleName() + " must implement " + DialogPickerCallback.class.getSimpleName());
        }
    }

    private void measureLayout(AlertDialog ad) {
        int widthMultiplier = 1;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthMultiplier = 2;
        }
        TypedValue resource = new TypedValue();
        getResources().getValue(R.dimen.chroma_dialog_height_multiplier, resource, true);
        float heightMultiplier = resource.getFloat();

        int layoutHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics metrics = new DisplayMetrics();
            layoutHeight = (int) (metrics.heightPixels * heightMultiplier);
        } else {
            layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        int width = getResources().getDimensionPixelSize(R.dimen.chroma_dialog_width) * widthMultiplier;

        ad.getWindow().setLayout(width, layoutHeight);
    }

    /**
     * Receives the picked color once for each OK press.
     */
    public interface DialogPickerCallback {
        void onPickerColorSelected(int color);
    }
}
