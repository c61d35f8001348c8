/*
 * Turns the raw angles from the platform's OrientationEventListener into one of four coarse
 * rotation codes and tells the listener when the code changes. The last code is kept in the
 * rotation field, so repeated readings in the same band do not notify again. The gaps between
 * bands keep the current code in place.
 */
package mobi.valdalia;

import android.content.Context;
import android.view.OrientationEventListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RotationDetector extends OrientationEventListener {

    @Retention(RetentionPolicy.SOURCE)
    public @interface RotationValue {
        int ROTATION_0 = 1;
        int ROTATION_90 = 2;
        int ROTATION_180 = 3;
        int ROTATION_270 = 4;
    }

    private int rotation = RotationValue.ROTATION_0;
    private final RotationDetectedListener listener;

    public RotationDetector(Context context, RotationDetectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Any angle passes while at ROTATION_0; once rotated, only 35 to 325 passes, and anything
        // else (including the platform's -1 for a flat device) resets. Example: at ROTATION_90 an
        // angle of 10 resets to ROTATION_0; at ROTATION_0 it matches no band and nothing fires.
        if (orientation >= 35 && orientation <= 325 || rotation == RotationValue.ROTATION_0) {
            // Bands are open 70-degree ranges around 180, 90 and 270; an angle such as 130 keeps
            // the current code. Note that 90 maps to ROTATION_270 and 270 to ROTATION_90.
            if (orientation > 145 && orientation < 215 && rotation != RotationValue.ROTATION_180) {
                rotation = RotationValue.ROTATION_180;
                listener.onRotationDetected(rotation, orientation);
            } else if (orientation > 55 && orientation < 125 && rotation != RotationValue.ROTATION_270) {
                rotation = RotationValue.ROTATION_270;
                listener.onRotationDetected(rotation, orientation);
            } else if (orientation > 235 && orientation < 305 && rotation != RotationValue.ROTATION_90) {
                rotation = RotationValue.ROTATION_90;
                listener.onRotationDetected(rotation, orientation);
            }
        } else {
            // Close to upright: snap back to the default rotation
            rotation = RotationValue.ROTATION_0;
            listener.onRotationDetected(rotation, orientation);
        }
    }

    public interface RotationDetectedListener {
        void onRotationDetected(int rotation, int orientation);
    }
}
