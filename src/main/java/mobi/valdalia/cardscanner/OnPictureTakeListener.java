/*
 * Callback that receives a captured image as a Bitmap.
 */
package mobi.valdalia.cardscanner;

import android.graphics.Bitmap;

public interface OnPictureTakeListener {
    void onPictureTake(Bitmap image);
}
