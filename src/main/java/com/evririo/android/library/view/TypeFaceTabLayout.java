package com.evririo.android.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * TabLayout whose tab titles use the typeface from its TypefaceView attributes.
 */
public class TypeFaceTabLayout extends TabLayout {

    private final Typeface typeface;

    public TypeFaceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        typeface = isInEditMode() ? null : TypefaceHelper.getTypeface(context, attrs);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        if (typeface != null) {
            // The tab strip is the only child; each of its children is the view of one tab.
            ViewGroup tabView = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
            for (int i = 0; i < tabView.getChildCount(); i++) {
                View child = tabView.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(typeface);
                }
            }
        }
    }
}
