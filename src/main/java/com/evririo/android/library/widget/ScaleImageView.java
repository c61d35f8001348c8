/*
 * Shows an image through a matrix so the user can pan it with one finger and pinch-zoom it with
 * two, mapping image pixel p to view point p * scale + translate. The scale gesture listener and
 * the pan code in onTouchEvent both change the same three fields and then call applyMatrix, which
 * rebuilds the image matrix from them. reset() replaces all three with a centred fit, and it needs
 * the view laid out and a drawable set.
 */
package com.evririo.android.library.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** Panned with one finger, zoomed with two: view point x shows image pixel (x - translateX) / scale. */
public class ScaleImageView extends AppCompatImageView {

    /**
     * Fed every touch event before panning is considered, so a pinch can start at any time.
     */
    private final ScaleGestureDetector scaleDetector;
    /**
     * Scale 1 and zero translation show the image unscaled at the top-left until reset() or a
     * gesture changes them.
     */
    private float scale = 1f;
    private float translateX;
    private float translateY;
    /**
     * Position of the tracked finger at the last event; each pan step adds the difference from it.
     */
    private float lastX;
    private float lastY;
    private boolean alwaysScaleHorizontally;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with the matrix given to setImageMatrix instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Keeps the image point under the pinch focus fixed: with focus 100, translateX 0
                // and factor 2, translateX becomes 100 - 100 * 2 = -100, so image pixel 100 still
                // lands at 100 * 2 - 100 = 100.
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * factor;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * factor;
                scale *= factor;
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * When set, reset() fits the image to the view's width, otherwise to its height.
     */
    public void setAlwaysScaleHorizontally(boolean alwaysScaleHorizontally) {
        this.alwaysScaleHorizontally = alwaysScaleHorizontally;
    }

    /**
     * Fits the image to the view as setAlwaysScaleHorizontally says, centred.
     */
    public void reset() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // With a 1080x1920 view and a 540x540 image, horizontal fitting gives scale 2, translateX
        // 0 and translateY (1920 - 1080) / 2 = 420. Vertical fitting gives scale 1920 / 540, about
        // 3.56, and translateX (1080 - 1920) / 2 = -420.
        scale = alwaysScaleHorizontally ? (float) getWidth() / d.getIntrinsicWidth() : (float) getHeight() / d.getIntrinsicHeight();
        translateX = (getWidth() - d.getIntrinsicWidth() * scale) / 2;
        translateY = (getHeight() - d.getIntrinsicHeight() * scale) / 2;
        applyMatrix();
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    private void applyMatrix() {
        Matrix matrix = new Matrix();
        // Scaling before translating keeps the translation in view pixels; in the reverse order
        // the offset would be scaled too.
        matrix.postScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // When the first of two fingers lifts, the other one goes on panning.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(index);
        float y = event.getY(index);
        // Only single-finger moves pan; while a pinch runs, onScale alone moves the image.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            translateX += x - lastX;
            translateY += y - lastY;
            applyMatrix();
        }
        // Updated on every event, including DOWN and pointer changes, so the first move after a
        // touch or a lifted finger makes no jump.
        lastX = x;
        lastY = y;
        // Returning true claims the gesture from DOWN on, without which the later MOVE events
        // would not arrive.
        return true;
    }
}
