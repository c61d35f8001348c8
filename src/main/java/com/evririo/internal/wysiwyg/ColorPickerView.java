package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evririo.internal.wysiwyg.colorpicker.SeekBarChannelView;
import com.pavelsikun.vintagechroma.colormode.ColorMode;

import mobi.valdalia.R;

/**
 * The editor's colour picker: the HSV channel picker, placed from a layout and set to a colour by code.
 */
public class ColorPickerView extends com.evririo.internal.wysiwyg.colorpicker.ColorPickerView {

    private OnColorChangedListener onColorChangedListener;
    private boolean notify = true;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(DEFAULT_COLOR, ColorMode.HSV, context, true);
        // The parent is built without attrs, so the id the layout gives is set here.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id});
        setId(a.getResourceId(0, NO_ID));
        a.recycle();
        setColorPickerListener(new ColorPickerListener() {
            @Override
            public void onColorChange(int newColor) {
                if (notify && onColorChangedListener != null) onColorChangedListener.onColorChanged(newColor);
            }

            @Override
            public void onPickerActive() {
            }
        });
    }

    /**
     * Moves the channel bars to the colour; the listener hears of it only when notify is true.
     */
    public void setColor(int color, boolean notify) {
        this.notify = notify;
        ViewGroup channels = (ViewGroup) findViewById(R.id.channel_container);
        for (int i = 0; i < channels.getChildCount(); i++) {
            ((SeekBarChannelView) channels.getChildAt(i)).setColor(color);
        }
        this.notify = true;
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    public interface OnColorChangedListener {

        void onColorChanged(int newColor);
    }
}
