/*
 * Image view that keeps its line color in a field and shows it as a solid ColorDrawable.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evririo.android.library.log.Logger;

public class LineImageView extends ImageView {

    private int color;

    public LineImageView(Context context) {
        super(context);
    }

    public LineImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineColor(int color) {
        Logger.i("new line color: " + color);
        // The stored value backs getLineColor, which returns 0 until setLineColor is first called.
        this.color = color;
        setImageDrawable(new ColorDrawable(color));
    }

    public int getLineColor() {
        return color;
    }
}
