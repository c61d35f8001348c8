/*
 * Checkbox that sets the typeface read from its layout attributes.
 */
package com.evririo.android.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * CheckBox that applies the typeface from its TypefaceView attributes, like TypefaceTextView.
 */
public class TypefaceCheckBox extends AppCompatCheckBox {

    public TypefaceCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor. A null typeface leaves the default in place.
        if (!isInEditMode()) {
            Typeface typeface = TypefaceHelper.getTypeface(context, attrs);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
