/*
 * Drags a view inside a FrameLayout by rewriting its left and top margins from the raw touch
 * position, and reports touches to a WysiwygListener. Each down event records the offset between
 * the finger and the view's margins. Move and up events then apply that offset and clamp the
 * result to the bounds set through setMaxDimensions. A gesture detector checks for a tap first and
 * reports it separately, without moving the view.
 */
package com.evririo.internal.wysiwyg;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.Serializable;

import pl.evririo.buenojava.utils.DimenConverter;

/**
 * Moves the touched wysiwyg view by updating its margins, snapped to a 10px grid, unless moving is blocked
 * with {@link #setBlockDrag(boolean)}. Touch events are reported to the {@link WysiwygListener}.
 */
public class OnWysiwygTouchListener implements View.OnTouchListener, Serializable {

    private static final long serialVersionUID = 4516200232346181149L;
    private final WysiwygListener listener;
    private final GestureDetectorCompat gestureDetector;
    /**
     * Kept for converting dp to px in setMaxDimensions.
     */
    private Context context;

    public interface WysiwygListener {

        void onTouchDown(View v);

        void onTouchUp(View v);

        void onTouchMove(View v);

        void onSingleTapUp(View v, MotionEvent event);
    }

    /**
     * Offset between the raw pointer position and the view's margins. It is captured on
     * ACTION_DOWN and subtracted on every move, so the view keeps its position relative to the
     * finger.
     */
    private int translationY;
    private int translationX;

    private boolean blockMove;

    /**
     * Upper bounds in px; while either one is zero, onMoveOrUp applies no upper clamp.
     */
    private int maxHeight;
    private int maxWidth;

    public OnWysiwygTouchListener(Context context, WysiwygListener listener) {
        this.context = context;
        this.listener = listener;
        gestureDetector = new GestureDetectorCompat(context, new WysiwygOnGestureListener());
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        boolean isEventConsumed = true;

        // The gesture listener returns true only from onSingleTapUp, so this branch catches the up
        // event of a tap. Returning false there skips the repositioning below.
        if (gestureDetector.onTouchEvent(event)) {
            listener.onSingleTapUp(v, event);

            return false;
        }

        final FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();

        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            // When moving is allowed, the view is repositioned and the listener hears nothing;
            // onTouchMove and onTouchUp are reported only while moving is blocked.
            case MotionEvent.ACTION_MOVE:
                if (!blockMove) {
                    onMoveOrUp(v, event, lParams);
                    return isEventConsumed;
                }

                listener.onTouchMove(v);

                break;
            case MotionEvent.ACTION_UP:
                if (!blockMove) {
                    onMoveOrUp(v, event, lParams);
                    return isEventConsumed;
                }

                listener.onTouchUp(v);

                break;
            case MotionEvent.ACTION_DOWN:
                translationX = (int) event.getRawX() - lParams.leftMargin;
                translationY = (int) event.getRawY() - lParams.topMargin;

                v.setLayoutParams(lParams);

                listener.onTouchDown(v);

                // Returning false while blocked leaves the down event to the view's own touch
                // handling.
                if (blockMove)
                    isEventConsumed = false;

                return isEventConsumed;
        }

        return false;
    }

    protected void onMoveOrUp(View v, MotionEvent event, FrameLayout.LayoutParams params) {
        // Example: rawY 257 with translationY 40 gives 217, which rounds to a top margin of 220.
        params.topMargin = round(event.getRawY() - translationY, 10);
        params.leftMargin = round(event.getRawX() - translationX, 10);

        // A margin may reach at most 10 px past the left and top edges.
        if (params.topMargin < -10)
            params.topMargin = -10;
        if (params.leftMargin < -10)
            params.leftMargin = -10;
        if (maxHeight > 0 && maxWidth > 0) {
            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();
            // With maxHeight 500 and a view 100 px tall, a top margin of 420 puts the bottom at
            // 520, beyond 510, so the margin becomes 410.
            if (params.topMargin + viewHeight > maxHeight + 10) {
                params.topMargin = maxHeight + 10 - viewHeight;
            }
            if (params.leftMargin + viewWidth > maxWidth + 10) {
                params.leftMargin = maxWidth + 10 - viewWidth;
            }
        }

        v.setLayoutParams(params);
    }

    /**
     * Rounds to the nearest multiple of precision, with halves rounding up: 215 gives 220 and 214
     * gives 210.
     */
    public int round(double d, int precision) {
        return (int) (Math.round(d / (double) precision) * precision);
    }

    private static class WysiwygOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    public boolean isBlockMove() {
        return blockMove;
    }

    public void setBlockDrag(boolean blockMove) {
        this.blockMove = blockMove;
    }

    public void setMaxDimensions(int width, int height) {
        // From Android M on, the allowed area is widened by 48 dp and made taller by 24 dp,
        // converted to px for this context. Earlier versions use the sizes as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int wAdd = DimenConverter.dpToPx(context, 48);
            int hAdd = DimenConverter.dpToPx(context, 24);

            maxWidth = width + wAdd;
            maxHeight = height + hAdd;
        } else {
            maxWidth = width;
            maxHeight = height;
        }
    }
}
