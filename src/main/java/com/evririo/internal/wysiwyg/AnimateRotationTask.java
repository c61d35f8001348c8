/*
 * Flips a view around its X axis in steps: the stepping loop runs on a background thread and each
 * step is applied on the UI thread. The constructor sets the start angle from the show and up
 * flags, and doInBackground picks one of four loops. Each loop reads the current rotation,
 * publishes the next angle and pauses about 10 ms. onProgressUpdate applies the angle and
 * visibility. onPostExecute sets the final rotation and clears the view reference, so an instance
 * cannot animate again.
 */
package com.evririo.internal.wysiwyg;

import android.os.AsyncTask;
import android.view.View;

public class AnimateRotationTask extends AsyncTask<Void, Float, Void> {

    protected View view;
    private final boolean show;
    private final boolean up;

    /**
     * Degrees per step; a show from -180 publishes -172 through -4, stopping before it passes 0,
     * and onPostExecute then sets exactly 0.
     */
    private static final float INTERVAL = 8;

    public AnimateRotationTask(View view, boolean show, boolean up) {
        this.view = view;
        this.show = show;
        this.up = up;

        if (show) {
            view.setRotationX(up ? -180 : 180);
        } else {
            view.setRotationX(0);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (show) {
            if (up) {

                showUpAnimation();

            } else {
                showDownAnimation();
            }

        } else {
            if (up) {
                hideUpAnimation();
            } else {
                hideDownAnimation();
            }

        }
        return null;
    }

    protected void hideDownAnimation() {
        // The angle is read back from the view on each pass, so progress depends on the UI thread
        // having applied the previously published value.
        while (view.getRotationX() - INTERVAL > -180) {
            float newRotation = view.getRotationX() - INTERVAL;
            publishProgress(newRotation);
            waitTenMs();
        }
    }


    protected void hideUpAnimation() {
        while (view.getRotationX() + INTERVAL < 180) {
            float newRotation = view.getRotationX() + INTERVAL;
            publishProgress(newRotation);
            waitTenMs();
        }
    }

    protected void showDownAnimation() {
        while (view.getRotationX() - INTERVAL > 0) {
            float newRotation = view.getRotationX() - INTERVAL;
            publishProgress(newRotation);
            waitTenMs();
        }
    }

    protected void showUpAnimation() {
        while (view.getRotationX() + INTERVAL < 0) {
            float newRotation = view.getRotationX() + INTERVAL;
            publishProgress(newRotation);
            waitTenMs();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (show) {
            view.setRotationX(0);
        } else {
            view.setRotationX(up ? 180 : -180);
            view.setRotationX(0);
        }
        view.invalidate();
        view = null;
    }

    private void waitTenMs() {
        synchronized (this) {
            try {
                // A timed wait on this task's own monitor serves as the 10 ms pause; an interrupt
                // is only logged and the loop continues.
                this.wait(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        float newRotation = values[0];
        view.setRotationX(newRotation);
        // Angles within 90 degrees of flat make the view visible and angles beyond 90 hide it;
        // exactly 90 or -90 leaves visibility unchanged.
        if (newRotation < 90 && newRotation >= 0) {
            view.setVisibility(View.VISIBLE);
        } else if (newRotation <= 0 && newRotation > -90) {
            view.setVisibility(View.VISIBLE);
        } else if (newRotation > 90 || newRotation < -90) {
            view.setVisibility(View.INVISIBLE);
        }

    }

}
