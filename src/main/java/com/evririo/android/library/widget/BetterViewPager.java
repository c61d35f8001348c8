/*
 * View pager whose touch handling can be switched off by a flag, while page changes made in code
 * still work.
 */
package com.evririo.android.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off.
 */
public class BetterViewPager extends ViewPager {

    private boolean swipeable = true;

    public BetterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When not swipeable, touches are never intercepted and go on to the page's children.
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false consumes nothing, so drags do not move between pages.
        return swipeable && super.onTouchEvent(ev);
    }
}
