/*
 * Drives card scanning from the main screen's scan button through the camera screen, the preview
 * screen and the back-side prompt to the card details intent, with Robolectric's camera shadowed
 * so a picture arrives as a real JPEG. scanCard runs takePhoto twice, for the front and the back,
 * and returns what the preview starts; the tests then check the stored contact and its files under
 * files/cards, or edit the scanned card's fields and check the saved values. takePhoto calls the
 * fake surface holder's callbacks by hand so the camera view has a created, sized surface before
 * the shutter is pressed.
 */
package mobi.valdalia.cardscanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.EditText;

import com.evririo.android.library.content.PropertiesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardScannerJobsTest.PhotoCamera.class)
public class CardScannerJobsTest {

    /** Robolectric's camera, taking a real JPEG photo of a card. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Only the JPEG callback is called: a 1600 by 960 bitmap of one colour, compressed at
         * quality 90, with a null camera argument; the shutter and raw callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap photo = Bitmap.createBitmap(1600, 960, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 220, 240));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void setUp() {
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
    }

    @Test
    public void scanFrontAndBackIntoNewCard() throws Exception {
        Intent details = scanCard(true);
        assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Read back by the id the intent carries, so the checks cover the stored row.
        ContactWrapper saved = dao().getContactById(((ContactWrapper) details.getSerializableExtra("contact")).getContactId());
        assertTrue(saved.isScanned());
        // A freshly scanned card is stored as scanned and not yet synced.
        assertEquals("NOT_SYNCED", saved.getSyncStatus());
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cards/" + saved.getDirectoryUrl());
        // The front and back images and a .bc archive named after the card's directory must all
        // exist with some content.
        assertTrue(new File(dir, "bitmap").length() > 0 && new File(dir, "bitmapBack").length() > 0);
        assertTrue(new File(dir, saved.getDirectoryUrl() + ".bc").length() > 0);
    }

    @Test
    public void editScannedCardFields() throws Exception {
        // This time on a camera without a flash.
        Camera camera = Camera.open(0);
        camera.getParameters().remove("flash-mode-values");
        camera.release();
        // No flash cycling here, as this camera reports no flash modes.
        Intent details = scanCard(false);
        CardDetailsActivity card = TestSupport.launch(details);
        // The edit entry of the details screen starts the scanned-card editor.
        card.findViewById(R.id.overflow_edit_profile).performClick();
        ActivityController<CardScanContactEditorActivity> editor = Robolectric.buildActivity(CardScanContactEditorActivity.class, TestSupport.nextStarted()).setup();
        TestSupport.settle();
        ((EditText) editor.get().findViewById(R.id.userName)).setText("Ann");
        ((EditText) editor.get().findViewById(R.id.userSurname)).setText("Lee");
        ((EditText) editor.get().findViewById(R.id.userEmail)).setText("ann@example.com");
        // Saving runs in the background: right after the click the editor is still open, and it
        // finishes only once settle has run the pending work.
        editor.get().findViewById(R.id.next).performClick();
        assertFalse(editor.get().isFinishing());
        TestSupport.settle();
        assertTrue(editor.get().isFinishing());

        ContactWrapper edited = dao().getContactById(((ContactWrapper) details.getSerializableExtra("contact")).getContactId());
        assertEquals("Ann Lee", edited.getUserNameAndSurname());
        assertEquals("ann@example.com", edited.getUserEmail());
        // The edit is flagged as a local change, and details are reopened with the new name.
        assertTrue(edited.isLocalChanges());
        Intent reopened = TestSupport.nextStarted();
        assertEquals(CardDetailsActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("Ann Lee", ((ContactWrapper) reopened.getSerializableExtra("contact")).getUserNameAndSurname());
    }

    /** From the main screen's FAB: front (flash cycled if any), back, no account asked (no subscription); the card details intent. */
    private Intent scanCard(boolean flash) throws Exception {
        ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(RuntimeEnvironment.getApplication())).setup();
        TestSupport.settle();
        pager.get().findViewById(R.id.fabScanCard).performClick();
        // The main screen is stopped as when the scanner screen covers it.
        pager.pause().stop();
        Intent scanner = TestSupport.nextStarted();
        assertEquals(CardScannerActivity.class.getName(), scanner.getComponent().getClassName());

        Intent preview = takePhoto(scanner, flash);
        assertEquals(CardScanPreviewActivity.class.getName(), preview.getComponent().getClassName());
        ActivityController<CardScanPreviewActivity> previewScreen = Robolectric.buildActivity(CardScanPreviewActivity.class, preview).setup();
        TestSupport.settle();
        // The preview already shows a dialog when it opens; its negative button is pressed before
        // done.
        button(DialogInterface.BUTTON_NEGATIVE);
        previewScreen.get().findViewById(R.id.done).performClick();
        // Done after the front asks whether to scan the back; yes starts the scanner again.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.do_you_want_to_scan_backside),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        button(DialogInterface.BUTTON_POSITIVE);

        // The back photo's preview intent goes to the preview that is already open, as a new
        // intent rather than a new screen.
        previewScreen.newIntent(takePhoto(TestSupport.nextStarted(), false));
        TestSupport.settle();
        previewScreen.get().findViewById(R.id.done).performClick();
        TestSupport.settle();
        // The second done finishes the preview and starts card details, with no account dialog
        // between.
        assertTrue(previewScreen.get().isFinishing());
        return TestSupport.nextStarted();
    }

    private static BcbDAO dao() {
        return BcbDAO.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens the scanner, cycles the flash (off, auto, off: stored) when asked, and takes a picture. */
    private Intent takePhoto(Intent scannerIntent, boolean cycleFlash) throws Exception {
        CardScannerActivity scanner = Robolectric.buildActivity(CardScannerActivity.class, scannerIntent).setup().get();
        TestSupport.settle();
        CameraView camera = (CameraView) scanner.findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        // Every registered callback gets a created surface and then a change to format 0 at the
        // view's own size.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, camera.getWidth(), camera.getHeight());
        }
        if (cycleFlash) {
            scanner.findViewById(R.id.change_flash_mode).performClick();
            // Each click moves the stored flash mode one step, read back through
            // PropertiesManager.
            assertEquals(Camera.Parameters.FLASH_MODE_AUTO, PropertiesManager.getFlashMode(scanner));
            scanner.findViewById(R.id.change_flash_mode).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, PropertiesManager.getFlashMode(scanner));
        }
        // The shutter click delivers the shadow camera's JPEG; the scanner finishes and starts the
        // preview.
        scanner.findViewById(R.id.take_picture).performClick();
        assertTrue(scanner.isFinishing());
        return TestSupport.nextStarted();
    }

    /**
     * Presses a button of the latest alert dialog, then lets the queued work run.
     */
    private static void button(int which) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        TestSupport.settle();
    }
}
