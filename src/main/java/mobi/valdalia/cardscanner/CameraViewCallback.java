package mobi.valdalia.cardscanner;

import android.hardware.Camera;

/**
 * Lets one listener receive both surface readiness and the captured picture.
 */
public interface CameraViewCallback extends Camera.PictureCallback {
    void onSurfaceReady();
}
