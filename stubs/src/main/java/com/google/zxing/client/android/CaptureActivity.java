// Stand-in for zxing's camera screen: decodes (zxing core) the frame set with setFrame, or cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class CaptureActivity extends Activity {

    private static Bitmap frame;

    /** The picture the camera sees next. */
    public static void setFrame(Bitmap bitmap) {
        frame = bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static frame is decoded once instead of camera frames. With no frame or no code
        // found, the screen cancels at once.
        Result result = frame == null ? null : decode(frame);
        if (result != null) {
            handleDecode(result, frame);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private Result decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (Intents.Scan.QR_CODE_MODE.equals(getIntent().getStringExtra(Intents.Scan.MODE))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image, hints);
        } catch (NotFoundException e) {
            // zxing's detector misses some codes that fill the frame exactly (as a generated code does):
            // the camera looks again, reading the frame as the code itself.
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                return new MultiFormatReader().decode(image, hints);
            } catch (NotFoundException notPure) {
                return null;
            }
        }
    }

    public boolean showHelpOnFirstLaunch() {
        return true;
    }

    protected void updateStatusView(String statusText) {
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Only the text extra is set, while zxing's screen also adds the format and other extras.
        setResult(RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, rawResult.getText()));
        finish();
    }
}
