/*
 * Robolectric tests of writing links and cards to NFC tags, reading a card from a tag, and the
 * checks before sharing over NFC. setUp() makes NFC hardware and the NFC feature present.
 * holdTag() fires the screen's foreground-dispatch PendingIntent with a tag from tag(). It catches
 * the activity start this causes and hands that intent back to the same screen as a new intent.
 * The tag's service is a dynamic proxy that adds every written message to written, which the tests
 * inspect. The writable flag picks a read-write or read-only card state.
 */
package mobi.valdalia.nfcwriter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.internal.nfc.core.NdefFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {

    /** What the tags held to the phone received. */
    private final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
        // Both the adapter shadow and the package feature report NFC; shareOverNfcChecksDevices
        // later turns the feature off to reach the not-available message.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void storeLinkWrittenToTag() throws Exception {
        ActivityController<WriteNfcTagGooglePlayActivity> screen = Robolectric.buildActivity(WriteNfcTagGooglePlayActivity.class,
                WriteNfcTagGooglePlayActivity.prepareIntent(RuntimeEnvironment.getApplication(), WriteNfcTagGooglePlayActivity.LinkType.FREE)).setup();
        // A writable tag: the status shows success and one message was written, holding only an
        // application record for the app's package.
        holdTag(screen, true);
        assertStatus(screen.get(), R.string.nfc_write_status_ok);
        assertEquals(1, written.size());
        assertArrayEquals(new NdefRecord[]{NdefRecord.createApplicationRecord("mobi.valdalia")}, written.get(0).getRecords());
    }

    @Test
    public void cardLinkWrittenToTag() throws Exception {
        String link = "http://127.0.0.1:18089/cloud/abc.bc";
        ActivityController<WriteNfcTagCustomLinkActivity> screen = Robolectric.buildActivity(WriteNfcTagCustomLinkActivity.class,
                WriteNfcTagCustomLinkActivity.prepareIntent(link, RuntimeEnvironment.getApplication())).setup();
        // A link given in the intent is shown in the field but locked against editing.
        EditText text = (EditText) screen.get().findViewById(R.id.text);
        assertEquals(link, text.getText().toString());
        assertFalse(text.isEnabled());
        // A read-only tag comes first: the error status shows and nothing is written, so the later
        // size of 1 counts only the writable tag.
        holdTag(screen, false);
        assertStatus(screen.get(), R.string.nfc_write_status_error_read_only);
        holdTag(screen, true);
        assertStatus(screen.get(), R.string.nfc_write_status_ok);
        assertEquals(1, written.size());
        // The link is the first record, and the package name is the second record's payload, read
        // as ASCII.
        assertEquals(link, written.get(0).getRecords()[0].toUri().toString());
        assertEquals("mobi.valdalia", new String(written.get(0).getRecords()[1].getPayload(), "US-ASCII"));
    }

    @Test
    public void storedCardWrittenToTag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactWrapper card = new ContactWrapper();
        card.setCardId("nfc-card");
        card.setCloudId("abc");
        card.setOwner(true);
        // The screen finds the stored owner card by the returned contact id; the first written
        // record must equal the card's BC URL.
        long contactId = BcbDAO.getInstance(app).insertContact(card, false);
        ActivityController<WriteNfcTagCardActivity> screen = Robolectric.buildActivity(WriteNfcTagCardActivity.class,
                WriteNfcTagCardActivity.prepareIntent(app, contactId)).setup();
        holdTag(screen, true);
        assertStatus(screen.get(), R.string.nfc_write_status_ok);
        assertEquals(card.getBcUrl(app), written.get(0).getRecords()[0].toUri().toString());
        assertEquals("mobi.valdalia", new String(written.get(0).getRecords()[1].getPayload(), "US-ASCII"));
    }

    @Test
    public void customLinkTypedOrWarned() throws Exception {
        ActivityController<WriteNfcTagCustomLinkActivity> screen = Robolectric.buildActivity(WriteNfcTagCustomLinkActivity.class,
                WriteNfcTagCustomLinkActivity.prepareIntent(RuntimeEnvironment.getApplication())).setup();
        Activity activity = screen.get();
        EditText text = (EditText) activity.findViewById(R.id.text);
        text.setText("no link");
        // Text that is not a link raises the invalid-link dialog; after it is closed, a tag held
        // to the phone gets nothing written.
        activity.findViewById(R.id.save).performClick();
        TestSupport.settle();
        assertEquals(activity.getString(R.string.entered_link_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        holdTag(screen, true);
        assertTrue(written.isEmpty());

        text.setText("www.example.com");
        activity.findViewById(R.id.save).performClick();
        TestSupport.settle();
        assertFalse(text.isEnabled());
        assertTrue(activity.findViewById(R.id.nfcInfo).isShown());
        holdTag(screen, true);
        assertStatus(activity, R.string.nfc_write_status_ok);
        assertEquals("http://www.example.com", written.get(0).getRecords()[0].toUri().toString());
    }

    @Test
    public void receiveCardFromTag() throws Exception {
        // The finally stops the server even when an assertion fails, so its port is free for the
        // next test.
        CloudServer server = CloudServer.start(18089, "/bcb");
        try {
            Application app = RuntimeEnvironment.getApplication();
            String link = ContactWrapper.getBcUrlFromCloudId(app, server.addCard("nfc-card", TestSupport.asset("bcb_sample_card_temp.bc")));
            NdefMessage onTag = new NdefMessage(new NdefRecord[]{NdefFactory.recordFromUri(link), NdefFactory.createApplicationRecord("mobi.valdalia")});
            // What Android sends for a tag read outside the app: its first record's link as data.
            Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, onTag.getRecords()[0].toUri())
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{onTag}).putExtra(NfcAdapter.EXTRA_TAG, tag(true));
            // Exactly one activity of the app must answer this intent; setting its class sends the
            // launch straight to it.
            List<ResolveInfo> receivers = app.getPackageManager().queryIntentActivities(read, 0);
            assertEquals(1, receivers.size());
            read.setClassName(app, receivers.get(0).activityInfo.name);

            // Bluetooth is off here, so the details screen shows the Bluetooth message, yet it
            // still saves the card, starts details for the stored contact and finishes.
            CardDetailsActivity details = TestSupport.launch(read);
            assertTrue(shown(R.string.bluetooth_disabled_error_message));
            Intent saved = TestSupport.nextStarted();
            assertEquals(CardDetailsActivity.class.getName(), saved.getComponent().getClassName());
            ContactWrapper contact = BcbDAO.getInstance(app).getContactById(((ContactWrapper) saved.getSerializableExtra("contact")).getContactId());
            assertEquals("Sample Company", contact.getCompanyName());
            assertTrue(details.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareOverNfcChecksDevices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ContactWrapper> cards = BcbDAO.getInstance(app).getContacts(false, ContactWrapper.ContactsSort.USER_NAME, null);
        // Polls up to 20 times for the sample card, since it appears only after the app's start-up
        // work runs; if none comes, cards.get(0) below throws.
        for (int i = 0; i < 20 && cards.isEmpty(); i++) {
            TestSupport.settle();
            cards = BcbDAO.getInstance(app).getContacts(false, ContactWrapper.ContactsSort.USER_NAME, null);
        }
        // The sample card that the app puts in its holder on its first start.
        ContactWrapper sample = cards.get(0);
        CardDetailsActivity details = TestSupport.launch(CardDetailsActivity.prepareIntent(app, sample, false, CardDetailsSource.Value.CARDS_LIST_NORMAL));
        // The checks come in order: NFC feature, then Bluetooth on, then NFC enabled. Each step
        // removes the cause just reported so the next message appears, and with all met the help
        // message shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertEquals(app.getString(R.string.nfc_not_available), shareOverNfc(details));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertEquals(app.getString(R.string.bluetooth_disabled_error_message), shareOverNfc(details));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertEquals(app.getString(R.string.nfc_disabled_error_message), shareOverNfc(details));
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        assertEquals(app.getString(R.string.send_by_nfc_help_message), shareOverNfc(details));
    }

    /** Card details' share button, then its NFC entry: the message of the dialog shown. */
    private static String shareOverNfc(Activity details) throws Exception {
        ImageView share = ((GradientFloatingActionMenu) details.findViewById(R.id.floatingMenu)).getMenuIconView();
        // The menu icon is clicked twice; item 0 of the dialog list that follows is then clicked
        // as the NFC entry.
        share.performClick();
        share.performClick();
        TestSupport.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSupport.settle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed so it does not stay open over the screen for the next call; the shadow still
        // yields its message.
        shown.dismiss();
        return shadowOf(shown).getMessage().toString();
    }

    /** A tag held to the phone: the NFC service sends it through the screen's foreground dispatch. */
    private void holdTag(ActivityController<? extends Activity> screen, boolean writable) throws Exception {
        Activity activity = screen.get();
        // The shadow holds the PendingIntent the screen gave when enabling foreground dispatch;
        // null means dispatch was never enabled, and the assertion fails.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        assertNotNull("foreground dispatch enabled", dispatch);
        // Sending it with the tag intent filled in starts the target activity, which Robolectric
        // records instead of running.
        dispatch.send(activity, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(writable)));
        Intent delivered = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getComponentName(), delivered.getComponent());
        // Handing the recorded intent to newIntent is how the running screen receives the tag, as
        // it would on a real dispatch.
        screen.newIntent(delivered);
        TestSupport.settle();
    }

    private Tag tag(final boolean writable) {
        Bundle ndef = new Bundle();
        // These NDEF extras give the tag's capacity, card state and type; a read-only state makes
        // the write screen report its read-only error.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Calls that Ndef makes through the tag's service arrive here by method name.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "ndefWrite":
                    // The message is ndefWrite's second argument; it is recorded, and 0 is
                    // returned as the success status.
                    written.add((NdefMessage) args[1]);
                    return 0;
                case "isTagUpToDate":
                case "isPresent":
                case "isNdef":
                    // The tag reports itself present, NDEF-formatted and up to date, so operations
                    // on it go ahead.
                    return true;
                default:
                    Class<?> type = method.getReturnType();
                    // Every other call gets a neutral answer: 0 for int, false for boolean, null
                    // otherwise.
                    return type == int.class ? 0 : type == boolean.class ? false : null;
            }
        });
        // The tech list holds only NDEF with its extras, so Ndef.get(tag) finds it; the last
        // argument wires in the proxy service.
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, service);
        // Robolectric's Ndef.connect() does nothing: the tag is connected as the real one is.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    /** Whether a dialog with this message was shown. */
    static boolean shown(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Looks through every dialog shown so far, not only the latest, so a message still
            // counts after other dialogs have followed it.
            if (dialog instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(message).equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void assertStatus(Activity activity, int text) {
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.nfc_status)).getText().toString());
    }
}
