package com.evririo.android.library.widget;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;

/**
 * The progress bar shown while cards sync; show() and hide() come from ContentLoadingProgressBar.
 */
public class CardsSyncProgressBar extends ContentLoadingProgressBar {

    public CardsSyncProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
