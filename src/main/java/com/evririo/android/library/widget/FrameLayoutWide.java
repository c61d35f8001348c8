/*
 * Measures like an ordinary FrameLayout, then keeps the measured width and replaces the height
 * with two thirds of it.
 */
package com.evririo.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Use when you want fixed widget (ratio 3:2) by width of screen
 */
public class FrameLayoutWide extends FrameLayout {

	public FrameLayoutWide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameLayoutWide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutWide(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Height is width minus a third, so 900 becomes 600; intValue truncates, so a width of 100
		// gives 66.
		Double height = width - (width / 3.0);
		setMeasuredDimension(width, height.intValue());
	}

}
