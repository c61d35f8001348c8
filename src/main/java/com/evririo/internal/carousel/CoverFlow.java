/*
 * Draws a Gallery as a cover-flow strip and turns near-vertical swipes into adapter callbacks.
 * Every constructor switches on static transformations, so the Gallery asks
 * getChildStaticTransformation for a matrix for each child. That matrix turns the child about the
 * vertical axis and enlarges it according to how far its centre sits from the strip's centre.
 * onTouchEvent lets the Gallery handle the gesture first, then compares the down and up points
 * and, for a ContactsListAdapter, reports the selected position and view.
 */
package com.evririo.internal.carousel;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import mobi.valdalia.contacts.ContactsListAdapter;

public class CoverFlow extends Gallery {

    private final Camera mCamera = new Camera();
    private final int mMaxRotationAngle = 45;
    /**
     * Scale reached at full offset from the centre, while the centred child stays at 1. Only the
     * one-argument constructor changes it by density, so views inflated from XML keep 1.3.
     */
    private float mUnselectedScale = 1.3f;

    private float downY;
    private float downX;
    private float upY;
    private float upX;
    /**
     * A swipe counts only when the finger moves more than 100 px vertically and no more than 40 px
     * sideways; applyDimension with COMPLEX_UNIT_PX returns raw pixels.
     */
    static final int MIN_Y_DISTANCE = 100;
    static final int MAX_X_DISTANCE = 40;

    public CoverFlow(Context context) {
        super(context);

        this.setStaticTransformationsEnabled(true);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.densityDpi == 240) {
            mUnselectedScale = 1.3f;
        }
        if (metrics.densityDpi == 320) {
            mUnselectedScale = 1.5f;
        }
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The Gallery's own handling runs first and its result is returned unchanged, so scrolling
        // still works when a vertical swipe is also reported.
        final boolean ret = super.onTouchEvent(event);
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, event.getY(), getResources().getDisplayMetrics());
            downX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, event.getX(), getResources().getDisplayMetrics());
        }
        if (action == MotionEvent.ACTION_UP) {
            upY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, event.getY(), getResources().getDisplayMetrics());
            upX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, event.getX(), getResources().getDisplayMetrics());
            final float deltaY = downY - upY;
            final float deltaX = downX - upX;

            final float absDeltaY = Math.abs(deltaY);
            final float absDeltaX = Math.abs(deltaX);

            if (absDeltaY > MIN_Y_DISTANCE && absDeltaX <= MAX_X_DISTANCE) {
                // deltaY is down minus up, so a negative value means the finger moved down: down
                // at y=50 and up at y=200 gives -150, which passes the 100 px limit and fires
                // onTopToBottomSwipe.
                if (deltaY < 0 && getAdapter() instanceof ContactsListAdapter) {
                    ((ContactsListAdapter) this.getAdapter()).onTopToBottomSwipe(this.getSelectedItemPosition(), this.getSelectedView());
                }
                if (deltaY > 0 && getAdapter() instanceof ContactsListAdapter) {
                    ((ContactsListAdapter) this.getAdapter()).onBottomToTopSwipe(this.getSelectedItemPosition(), this.getSelectedView());
                }
            }
        }
        return ret;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        if (Build.VERSION.SDK_INT >= 14) {
            child.invalidate();
        }
        final int galleryWidth = this.getWidth();
        final int galleryCenter = galleryWidth / 2;
        final int childWidth = child.getWidth();
        final int childHeight = child.getHeight();
        final int childCenter = child.getLeft() + (childWidth / 2);

        // Example: galleryWidth 480, childWidth 160 and child left 320 give childCenter 400 and
        // offset 160. The divisor is (480+160)/2 = 320, so effectsAmount is 0.5, clamped to [-1,
        // 1]. A 0.5 gives a rotation of (int) -22.5 = -22 degrees.
        final int childCenterFromGalleryCenter = childCenter - galleryCenter;
        final float effectsAmount = Math.min(1.0f, Math.max(-1.0f, 1.0f / (int) ((galleryWidth + childWidth) / 2.0f) * childCenterFromGalleryCenter));
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        final Matrix imageMatrix = t.getMatrix();

        final int rotationAngle = (int) (-effectsAmount * mMaxRotationAngle);
        // One Camera serves every child, so save and restore keep one child's rotation from adding
        // onto the next.
        this.mCamera.save();
        this.mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        this.mCamera.restore();

        if (mUnselectedScale != 1) {
            // Scale grows linearly with the offset: 0.5 with a scale of 1.3 gives 1.15.
            final float sc = 1.0F + ((mUnselectedScale - 1.0F) * Math.abs(effectsAmount));
            final float imgCenterX = childWidth / 2.0F;
            final float imgCenterY = childHeight * 0.5F;
            // Translating by the child's half size on both sides moves the pivot of both the
            // rotation and the scale to the child's centre instead of its top-left corner.
            imageMatrix.preTranslate(-imgCenterX, -imgCenterY);
            imageMatrix.postScale(sc, sc);
            imageMatrix.postTranslate(imgCenterX, imgCenterY);
        }

        return true;
    }

}
