package com.evririo.internal.wysiwyg;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports when the soft keyboard shows or hides, judged by how much of the root view's window it covers.
 */
public abstract class OnKeyboardVisibilityChangedListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View rootView;
    private boolean keyboardVisible;

    public OnKeyboardVisibilityChangedListener(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int windowHeight = rootView.getRootView().getHeight();
        // A keyboard takes more than a sixth of the window; status and navigation bars take less.
        boolean visible = windowHeight - visibleFrame.bottom > windowHeight / 6;
        if (visible != keyboardVisible) {
            keyboardVisible = visible;
            onKeyboardVisibilityChange(visible);
        }
    }

    public abstract void onKeyboardVisibilityChange(boolean isKeyboardVisible);
}
