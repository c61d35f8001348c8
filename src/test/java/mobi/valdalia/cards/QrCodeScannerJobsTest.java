/*
 * Drives the main screen's QR button end to end: a QR code rendered from a text becomes the frame
 * the capture activity decodes, the scanner's result goes back to the main screen, and each test
 * checks what the main screen starts next. A link to the stub cloud server leads to card details
 * that fetch and store the card, any other link opens a browser, and without a camera feature a
 * warning dialog appears instead of the scanner. Setup makes the sync service bindable, turns
 * Bluetooth on and reports a camera for every test.
 */
package mobi.valdalia.cards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.client.android.CaptureActivity;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.qr.QrCodeGenerator;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerJobsTest {

    @Before
    public void setUp() {
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void scanCardLinkDownloadsCard() throws Exception {
        // The scanned link below names port 18089 too, so the details screen fetches the card from
        // this server.
        CloudServer server = CloudServer.start(18089, "/bcb");
        try {
            String cloudId = server.addCard("qr-card", TestSupport.asset("bcb_sample_card_temp.bc"));
            Intent details = scanFromMainScreen("http://127.0.0.1:18089/cloud/" + cloudId + ".bc");
            assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());
            // Launching the details intent fetches the card; the screen then starts a second
            // details screen for the stored contact and finishes itself.
            CardDetailsActivity card = TestSupport.launch(details);
            Intent saved = TestSupport.nextStarted();
            assertEquals(CardDetailsActivity.class.getName(), saved.getComponent().getClassName());
            // Read back from the database by id, so the company name checks what was stored and
            // not only what the intent carried.
            ContactWrapper contact = BcbDAO.getInstance(card).getContactById(((ContactWrapper) saved.getSerializableExtra("contact")).getContactId());
            assertEquals("Sample Company", contact.getCompanyName());
            assertTrue(card.isFinishing());
        } finally {
            // Stopped in finally so a failed assertion does not leave port 18089 held for later
            // tests that start the same server.
            server.stop();
        }
    }

    @Test
    public void scanWebLinkOpensBrowser() throws Exception {
        // A plain web link, not a card link, so the details screen hands it to a browser and
        // finishes.
        CardDetailsActivity card = TestSupport.launch(scanFromMainScreen("http://www.example.com/about"));
        Intent browser = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/about", browser.getDataString());
        assertTrue(card.isFinishing());
    }

    @Test
    public void noCameraWarns() throws Exception {
        // Overrides the camera feature that setUp turned on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(RuntimeEnvironment.getApplication())).setup();
        TestSupport.settle();
        pager.get().findViewById(R.id.fabScanQrCode).performClick();
        TestSupport.settle();
        pager.pause().stop();
        assertNull(shadowOf(pager.get()).getNextStartedActivityForResult());
        // The warning comes as an alert dialog with the no_camera_error_message text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_camera_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The main screen's QR button, the camera seeing the code; what the main screen starts with the result. */
    private static Intent scanFromMainScreen(String text) throws Exception {
        ActivityController<PagerActivity> pager = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(RuntimeEnvironment.getApplication())).setup();
        TestSupport.settle();
        pager.get().findViewById(R.id.fabScanQrCode).performClick();
        TestSupport.settle();
        // The button starts the scanner for a result; the request is kept so its answer can be
        // delivered back to the same intent later.
        ShadowActivity.IntentForResult scan = shadowOf(pager.get()).getNextStartedActivityForResult();
        assertEquals(QrCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        pager.pause().stop();
        // The QR image for the text becomes the capture activity's frame, so the scanner reads it
        // during setup and is already finishing, as asserted next.
        CaptureActivity.setFrame(QrCodeGenerator.createQrCode(text));
        Activity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, scan.intent).setup().get();
        assertTrue(scanner.isFinishing());
        // Restarted and resumed as on return from the scanner, then given the scanner's result
        // code and data against the kept request.
        pager.restart().resume();
        shadowOf(pager.get()).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        pager.pause().stop();
        // The first activity the main screen starts from that result.
        return TestSupport.nextStarted();
    }
}
