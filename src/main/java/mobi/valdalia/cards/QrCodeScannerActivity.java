/*
 * Launches a ZXing-based scanner limited to QR codes and returns what it reads to the caller.
 * Either static helper checks for a camera first. If one is present, it starts this activity for a
 * result and logs a Flurry event; if not, it shows an info dialog. The overrides turn off the
 * inherited first-launch help, status text and options menu. handleDecode sends the decoded text
 * and its barcode format back with RESULT_OK and then closes the screen.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.Intents;

import mobi.valdalia.R;
import mobi.valdalia.galtato.util.ShHelper;

public class QrCodeScannerActivity extends CaptureActivity {

    /**
     * Starts QrCode scanner if device has camera.
     * If device doesn't has supported camera then shows "No camera" dialog.
     */
    public static void startQrCodeScannerOrShowNoCameraDialog(Fragment fragment, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        // A missing host activity and a device without a camera both lead to the no-camera dialog.
        if (activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent i = new Intent(activity, QrCodeScannerActivity.class);
            // QR_CODE_MODE limits decoding to QR codes instead of every format the scanner
            // supports.
            i.putExtra(Intents.Scan.MODE, Intents.Scan.QR_CODE_MODE);
            // Starting through the fragment, not its activity, sends the result to the fragment's
            // onActivityResult with the given request code.
            fragment.startActivityForResult(i, requestCode);
            FlurrySendEventHelper.sendCardScanQrCodeScreen();
        } else {
            ActivityHelper.showSimpleDialog(activity, R.string.alert_title_info, R.string.no_camera_error_message);
        }
    }

    /**
     * Starts QrCode scanner if device has camera.
     * If device doesn't has supported camera then shows "No camera" dialog.
     */
    public static void startQrCodeScannerOrShowNoCameraDialog(Activity activity, int requestCode) {
        if (activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent i = new Intent(activity, QrCodeScannerActivity.class);
            i.putExtra(Intents.Scan.MODE, Intents.Scan.QR_CODE_MODE);
            activity.startActivityForResult(i, requestCode);
            // Only this overload calls ShHelper.Card.TAG_SHARE_BUSINESS_CARD; the fragment
            // overload logs just the Flurry event.
            ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
            FlurrySendEventHelper.sendCardScanQrCodeScreen();
        } else {
            ActivityHelper.showSimpleDialog(activity, R.string.alert_title_info, R.string.no_camera_error_message);
        }
    }

    @Override
    public boolean showHelpOnFirstLaunch() {
        // Returning false skips the inherited help screen on first launch.
        return false;
    }

    @Override
    protected void updateStatusView(String s) {
        // do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        Intent intent = new Intent();
        // The caller reads the decoded text under Intents.Scan.RESULT and the format name, such as
        // QR_CODE, under RESULT_FORMAT.
        intent.putExtra(Intents.Scan.RESULT, rawResult.toString());
        intent.putExtra(Intents.Scan.RESULT_FORMAT, rawResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

}
