/*
 * Robolectric tests of the card details screen, run on the setup of CardsTestBase: showing and
 * flipping an own card and running its menu actions, the options of scanned and received cards,
 * resolving a sync conflict for a subscriber, receiving a card from a link, bytes, a file or a
 * content URI, the free version's limits, and sharing by NFC, Bluetooth, QR code and mail. Most
 * tests open a screen, click a view or pick a share type through share, settle, and then read the
 * dialog or intent the app produced. stored, chosen and resolved turn what the app started or
 * saved into values a test can check, and share is public static so other tests, such as the
 * beacon test, open the same share list. Phone stands in for other apps' content providers and is
 * registered under a chosen authority in the tests that need it.
 */
package mobi.valdalia.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.internal.wysiwyg.WysiwygActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cardscanner.CardScanContactEditorActivity;
import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.model.UploadBusinessCardParameter;
import mobi.valdalia.cloud.model.UploadBusinessCardResponse;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;
import mobi.valdalia.qr.QrCodeGenerator;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CardDetailsJobsTest extends CardsTestBase {

    @Test
    public void ownCardShowsBothSidesFlipsAndRunsItsActions() throws Exception {
        ContactWrapper card = ownCard("cloud7");
        CardDetailsActivity screen = details(card);
        // The two sides are separate views; only the front starts visible.
        View front = screen.findViewById(R.id.cardFront), back = screen.findViewById(R.id.cardBack);
        assertTrue(texts(front).contains("Alex Sample"));
        assertTrue(texts(back).contains("Sample Company"));
        assertEquals(View.INVISIBLE, back.getVisibility());
        // An upward swipe on the visible side flips the card, and a second swipe on the back
        // brings the front back.
        swipeUp(front);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, front.getVisibility());
        swipeUp(back);
        assertEquals(View.VISIBLE, front.getVisibility());

        screen.findViewById(R.id.overflow_edit_card).performClick();
        assertEquals(card.getCardId(), ((ContactWrapper) started(WysiwygActivity.class).getSerializableExtra("contact")).getCardId());
        screen.findViewById(R.id.overflow_save_on_nfc_tag).performClick();
        // The link handed to the NFC writer is built from the card's cloud id "cloud7" with a .bc
        // ending.
        assertEquals("http://127.0.0.1:18089/cloud/cloud7.bc", started(WriteNfcTagCustomLinkActivity.class).getStringExtra("link"));
        screen.findViewById(R.id.overflow_export_jpeg).performClick();
        String[] jpegs = new File(Environment.getExternalStorageDirectory(), "ValdaLia").list();
        // The export must leave exactly one file in the ValdaLia folder, named from the card's
        // name, a number and FRONT.
        assertTrue(jpegs.length == 1 && jpegs[0].matches("Alex_Sample_\\d+_FRONT\\.jpg"));
        // The export leaves a dialog open; it is closed before the next menu item is clicked.
        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.overflow_delete_card).performClick();
        // Delete asks first; the positive button confirms, after which the card is gone and the
        // screen finishes.
        press(AlertDialog.BUTTON_POSITIVE);
        assertDeleted(card);
        assertTrue(screen.isFinishing());
    }

    /**
     * Sends a down at y 150 and an up at y 10, 100 ms later, on the same x: a 140 pixel upward
     * move. The settle lets the flip run before visibility is read.
     */
    static void swipeUp(View side) throws Exception {
        long t = SystemClock.uptimeMillis();
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        side.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10, 0));
        TestSupport.settle();
    }

    /**
     * Collects text depth first: a TextView adds its text and a newline, and a ViewGroup adds the
     * text of each child in order. Tests only call contains on the result, so the order of sides
     * does not matter.
     */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void scannedCardEditsProfileMakesInteractiveAndReceivedCardExportsToContacts() throws Exception {
        // With its last flag set the card is treated as scanned: contact export is hidden, while
        // profile editing and the make-interactive action are offered.
        CardDetailsActivity screen = details(card(null, false, true));
        assertEquals(View.GONE, screen.findViewById(R.id.overflow_export_contact).getVisibility());
        screen.findViewById(R.id.overflow_edit_profile).performClick();
        started(CardScanContactEditorActivity.class);
        screen.findViewById(R.id.overflow_make_interactive).performClick();
        assertEquals(app.getString(R.string.dialog_ocr_info_2), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // On the info dialog, the neutral button leads to account creation.
        press(AlertDialog.BUTTON_NEUTRAL);
        started(CreateAccountActivity.class);

        // With the last flag cleared the same kind of card is a received one: edit is hidden and
        // it can be exported to the phone's contacts.
        screen = details(card(null, false, false));
        assertEquals(View.GONE, screen.findViewById(R.id.overflow_edit_card).getVisibility());
        screen.findViewById(R.id.overflow_export_contact).performClick();
        Intent insert = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Alex Sample", insert.getStringExtra(Insert.NAME));
        assertEquals("Sample Company", insert.getStringExtra(Insert.COMPANY));
        ArrayList<ContentValues> rows = insert.getParcelableArrayListExtra(Insert.DATA);
        // The first data row of the insert intent carries the card's phone number.
        assertEquals("+48 600 100 200", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }

    @Test
    public void subscriberResolvesConflictsAndMovesTheCardToAnAccount() throws Exception {
        // Subscribes first so an account exists; the card is moved into the first account.
        subscribe();
        ContactWrapper card = ownCard(null);
        card.setAccountId(AccountsSingleton.INSTANCE.getAccounts(app).get(0).getAccountId());
        // Uploading gives the card a cloud id on the stub server; marking it CONFLICT and storing
        // it makes the details screen open on the conflict dialog.
        UploadBusinessCardResponse uploaded = CloudDAO.getInstance(app).uploadBusinessCard(new UploadBusinessCardParameter(card, card.getAccountId()), null);
        card.setCloudId(uploaded.getCloudId());
        card.setSyncStatus("CONFLICT");
        BcbDAO.getInstance(app).insertOrReplaceContact(card);

        CardDetailsActivity screen = details(card);
        // The positive button keeps the local card: it is stored as SYNCED with an update date
        // later than the upload's.
        press(AlertDialog.BUTTON_POSITIVE);
        ContactWrapper overridden = BcbDAO.getInstance(app).getContactById(card.getContactId());
        assertEquals("SYNCED", overridden.getSyncStatus());
        assertTrue(overridden.getUpdateDate() > uploaded.getUpdateDate());
        ImageView dot = (ImageView) screen.findViewById(R.id.sync_status_button);
        assertEquals(R.drawable.sync_green_dot, shadowOf(dot.getDrawable()).getCreatedFromResId());

        dot.performClick();
        TestSupport.settle();
        // The refresh flag is cleared before the second positive press, so the assertion after it
        // shows that press set the flag again.
        PropertiesManager.setRefreshContactsList(app, false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PropertiesManager.shouldRefreshContactsList(app));

        overridden.setSyncStatus("CONFLICT");
        BcbDAO.getInstance(app).insertOrReplaceContact(overridden);
        details(overridden);
        // The neutral button takes the cloud copy instead: the local row goes back to NOT_SYNCED
        // and the details screen is started on the card's .bc link.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("NOT_SYNCED", BcbDAO.getInstance(app).getContactById(card.getContactId()).getSyncStatus());
        Intent download = started(CardDetailsActivity.class);
        assertEquals("http://127.0.0.1:18089/cloud/" + uploaded.getCloudId() + ".bc", download.getDataString());
        // The copy received from that link is stored as SYNCED and still owned by the user.
        ContactWrapper downloaded = stored(open(download));
        assertEquals("SYNCED", downloaded.getSyncStatus());
        assertTrue(downloaded.isOwner());
    }

    /** The card a receiving screen stored, as the details screen it then opens shows it. */
    ContactWrapper stored(CardDetailsActivity receiving) throws Exception {
        // Settles up to ten times, stopping early once the receiving screen finishes.
        for (int i = 0; i < 10 && !receiving.isFinishing(); i++) {
            TestSupport.settle();
        }
        ContactWrapper shown = (ContactWrapper) started(CardDetailsActivity.class).getSerializableExtra("contact");
        // Reads the stored row by card id, so the result is what was saved, and checks that its
        // archive file exists in the new cards directory.
        ContactWrapper row = BcbDAO.getInstance(app).getContactByCardId(shown.getCardId());
        assertTrue(new File(BcbApplication.getNewBusinessCardsDirectory(app), row.getArchiveUrl()).exists());
        return row;
    }

    @Test
    public void cardIsReceivedFromBcLinkWithProgressFromBytesFileOrContent() throws Exception {
        // The archive is added to the stub server, and the view intent for its link is sent
        // straight to the details screen; a card received this way is not owned.
        String cloudId = server().addCard("ext-1", archive(false));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18089/cloud/" + cloudId + ".bc"));
        assertFalse(stored(open(link.setClass(app, CardDetailsActivity.class))).isOwner());
        // The first dialog shown is the download progress, which is hidden again once the card is
        // stored.
        AlertDialog progress = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.downloading_card), shadowOf(progress).getTitle().toString());
        assertFalse(progress.isShowing());
        // A cloud id the server does not hold gives an error dialog whose neutral button finishes
        // the screen.
        CardDetailsActivity missing = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18089/cloud/missing.bc")).setClass(app, CardDetailsActivity.class));
        assertEquals(app.getString(R.string.error_card_send_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(missing.isFinishing());

        stored(open(CardDetailsActivity.prepareIntentWithBytes(app, archive(false))));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        for (File file : new File[]{new File(downloads, "Alex.bc"), new File(app.getCacheDir(), "7")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(archive(false));
            }
        }
        stored(open(resolved(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(downloads, "Alex.bc"))))));
        // Registers Phone under the authority "mail" so the content URI below reaches it.
        Robolectric.setupContentProvider(Phone.class, "mail");
        stored(open(resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail/attachments/7"), "application/bc"))));
    }

    /** The intent sent to the screen that the package manager resolves it to, as the system would. */
    Intent resolved(Intent intent) {
        // Sets the component to the activity the package manager picks, so the test also checks
        // that the app's intent filters accept this data and type.
        return intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void freeVersionKeepsAtMostThirtyReceivedCards() throws Exception {
        // Waits up to twenty settles for the sample card, so it is already counted in `before` and
        // cannot arrive during the check and change the count.
        for (int i = 0; i < 20 && BcbDAO.getInstance(app).getContactByCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876") == null; i++) {
            TestSupport.settle(); // the sample card the app stores on its first run
        }
        // Thirty more received cards bring the free version to its limit.
        for (int i = 0; i < 30; i++) {
            ContactWrapper c = new ContactWrapper();
            c.setCardId("received-" + i);
            BcbDAO.getInstance(app).insertContact(c, false);
        }
        int before = BcbDAO.getInstance(app).getContactsCount(false);
        CardDetailsActivity screen = open(CardDetailsActivity.prepareIntentWithBytes(app, archive(false)));
        assertNotNull(shown(screen, PaymentHelper.BuyPaidVersionDialog.class));
        // Receiving one more card shows the buy dialog, stores nothing and starts no screen.
        assertEquals(before, BcbDAO.getInstance(app).getContactsCount(false).intValue());
        assertNull(TestSupport.nextStarted());
    }

    /** Opens the share list from the card's menu button and picks the given channel. */
    public static void share(CardDetailsActivity screen, ShareType type) throws Exception {
        GradientFloatingActionMenu menu = (GradientFloatingActionMenu) screen.findViewById(R.id.floatingMenu);
        menu.getMenuIconView().performClick();
        menu.getMenuIconView().performClick();
        TestSupport.settle();
        ListView items = ((AlertDialog) shown(screen, CardShareListFragment.class).getDialog()).getListView();
        // Items are compared by identity, which works for enum constants; if the type is not in
        // the list, nothing is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i) == type) {
                items.performItemClick(null, i, i);
            }
        }
        TestSupport.settle();
    }

    /** The intent the started chooser offers, with its attachment in place. */
    static Intent chosen() {
        // Checks that a chooser was started, takes the intent it wraps and checks that the file
        // behind its stream URI exists on disk.
        Intent chooser = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        return send;
    }

    @Test
    public void cardIsSharedByNfcBluetoothQrCodeAndMail() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CardDetailsActivity screen = details(ownCard("cloud7"));
        // The NFC adapter is enabled after the screen opens; sending by NFC then only shows a help
        // message.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        share(screen, ShareType.SEND_NFC);
        assertEquals(app.getString(R.string.send_by_nfc_help_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        share(screen, ShareType.SEND_BT);
        Intent bluetooth = chosen();
        // Bluetooth sends target the system Bluetooth package and carry the card as
        // application/zip.
        assertEquals("com.android.bluetooth", bluetooth.getPackage());
        assertEquals("application/zip", bluetooth.getType());

        share(screen, ShareType.GENERATE_QR);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qrCodeContainer).getVisibility());
        BitmapDrawable code = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrCode)).getDrawable();
        // The QR code encodes the card's .html link, not the .bc link used for NFC.
        assertTrue(code.getBitmap().sameAs(QrCodeGenerator.createQrCode("http://127.0.0.1:18089/cloud/cloud7.html")));
        // Back first hides the QR overlay instead of leaving the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.qrCodeContainer).getVisibility());

        share(screen, ShareType.SEND_MAIL);
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        // The subject is the resource prefix followed by the card's name and company, joined by a
        // comma.
        assertEquals(app.getString(R.string.send_by_email_subject_prefix) + "Alex Sample, Sample Company", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://127.0.0.1:18089/cloud/cloud7.html"));
    }

    @Test
    public void freeVersionSendsNoPictureBySmsOrWhatsApp() throws Exception {
        CardDetailsActivity screen = details(ownCard("cloud7"));
        share(screen, ShareType.SHARE_WHATSAPP);
        // Without WhatsApp installed, the dialog's positive button opens its market page.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.whatsapp", TestSupport.nextStarted().getDataString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once the package is installed, the free version shows the buy dialog for WhatsApp and
        // for SMS, and nothing is started.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        share(screen, ShareType.SHARE_WHATSAPP);
        shown(screen, PaymentHelper.BuyPaidVersionDialog.class).dismiss();
        TestSupport.settle();
        share(screen, ShareType.SEND_SMS);
        assertNotNull(shown(screen, PaymentHelper.BuyPaidVersionDialog.class));
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void cardIsMailedToChosenContactsAsBcc() throws Exception {
        // Phone is registered under the contacts authority, so the selector reads its contacts and
        // addresses.
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        share(details(ownCard("cloud7")), ShareType.SEND_MAIL_MULTI);
        EmailShareContactsSelectorActivity selector = open(started(EmailShareContactsSelectorActivity.class));
        ListView contacts = (ListView) selector.findViewById(android.R.id.list);
        // Three rows matches the number of addresses Phone gives, not its two contacts.
        assertEquals(3, contacts.getCount());
        contacts.performItemClick(null, 1, 1);
        selector.findViewById(R.id.next).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = chosen();
        assertArrayEquals(new String[]{"ann@example.com", "bob@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals(app.getString(R.string.send_by_email_subject_prefix) + "Alex Sample, Sample Company", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sending the mail also finishes the selector.
        assertTrue(selector.isFinishing());
    }

    /** Other apps of the phone: its contacts (Ann with two addresses, Bob with one) and a mail app's attachments (cache files). */
    public static class Phone extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the cache file named by the URI's last segment, read-only; it fails with
            // FileNotFoundException if no such file exists.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows follow whatever projection is asked for, so each row's values must match the
            // column order the app requests.
            MatrixCursor rows = new MatrixCursor(projection);
            // The contacts URI returns two id and name rows; any other query is treated as a
            // lookup of addresses, with args[0] holding the contact id.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                rows.addRow(new Object[]{1L, "Ann"});
                rows.addRow(new Object[]{2L, "Bob"});
            } else if (args[0].equals("1")) {
                rows.addRow(new Object[]{"ann@example.com"});
                rows.addRow(new Object[]{"ann@work.example.com"});
            } else {
                rows.addRow(new Object[]{"bob@example.com"});
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports application/bc, the same type the content intent in the receiving test
         * sets.
         */
        @Override public String getType(Uri uri) { return "application/bc"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
