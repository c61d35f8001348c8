/*
 * A text view that drops font padding and, outside the layout editor, applies the typeface that
 * TypefaceHelper picks from its XML attributes.
 */
package com.evririo.android.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Map;

public class TypefaceTextView extends AppCompatTextView {

    private static Map<String, Typeface> typefaceMap;

    public TypefaceTextView(Context context) {
        this(context, null);
        setIncludeFontPadding(false);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        setIncludeFontPadding(false);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIncludeFontPadding(false);

        // The asset lookup runs only on a device, not when the layout editor renders the view.
        if (!isInEditMode()) {
            final Typeface typeface = TypefaceHelper.getTypeface(context, attrs);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }

    /**
     * Builds the path from the asset name, so "bold" gives "appfonts/bold.ttf", and loads it
     * directly without TypefaceHelper's cache.
     */
    public void setCustomFont(Context ctx, String asset) {
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), String.format("appfonts/%s.ttf",asset));
        setTypeface(tf);
    }
}
