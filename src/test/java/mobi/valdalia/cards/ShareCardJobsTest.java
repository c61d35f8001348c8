package mobi.valdalia.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShareCardJobsTest extends CardsTestBase {

    CardDetailsActivity screen;

    /** Opens the share list from the card's menu button and picks the given channel. */
    void share(ShareType type) throws Exception {
        GradientFloatingActionMenu menu = (GradientFloatingActionMenu) screen.findViewById(R.id.floatingMenu);
        menu.getMenuIconView().performClick();
        menu.getMenuIconView().performClick();
        TestSupport.settle();
        CardShareListFragment list = shown(screen, CardShareListFragment.class);
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i) == type) {
                items.performItemClick(null, i, i);
            }
        }
        TestSupport.settle();
    }

    Intent chosen() {
        Intent chooser = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static File file(Intent send) {
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void cardIsSharedByNfcBluetoothQrCodeAndMail() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ContactWrapper card = ownCard("cloud7");
        screen = open(CardDetailsActivity.prepareIntent(app, card, true, CardDetailsSource.Value.CARDS_LIST_NORMAL));
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        share(ShareType.SEND_NFC);
        assertEquals(app.getString(R.string.send_by_nfc_help_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        share(ShareType.SEND_BT);
        Intent bluetooth = chosen();
        assertEquals("com.android.bluetooth", bluetooth.getPackage());
        assertEquals("application/zip", bluetooth.getType());
        assertTrue(file(bluetooth).getName().matches("Alex Sample, Sample Company\\d+\\.bc") && file(bluetooth).exists());

        share(ShareType.GENERATE_QR);
        ImageView qr = (ImageView) screen.findViewById(R.id.qrCode);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qrCodeContainer).getVisibility());
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("http://localhost:18089/cloud/cloud7.html", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.qrCodeContainer).getVisibility());

        share(ShareType.SEND_MAIL);
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.send_by_email_subject_prefix) + "Alex Sample, Sample Company", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://localhost:18089/cloud/cloud7.html"));
        assertTrue(file(mail).exists());
    }

    @Test
    public void freeVersionSendsNoPictureBySmsOrWhatsApp() throws Exception {
        screen = open(CardDetailsActivity.prepareIntent(app, ownCard("cloud7"), true, CardDetailsSource.Value.CARDS_LIST_NORMAL));
        share(ShareType.SHARE_WHATSAPP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("market://details?id=com.whatsapp", TestSupport.nextStarted().getDataString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        share(ShareType.SHARE_WHATSAPP);
        assertNotNull(shown(screen, PaymentHelper.BuyPaidVersionDialog.class));
        shown(screen, PaymentHelper.BuyPaidVersionDialog.class).dismiss();
        TestSupport.settle();
        share(ShareType.SEND_SMS);
        assertNotNull(shown(screen, PaymentHelper.BuyPaidVersionDialog.class));
        assertEquals(null, TestSupport.nextStarted());
    }

    @Test
    public void cardIsMailedToChosenContactsAsBcc() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        screen = open(CardDetailsActivity.prepareIntent(app, ownCard("cloud7"), true, CardDetailsSource.Value.CARDS_LIST_NORMAL));
        share(ShareType.SEND_MAIL_MULTI);
        EmailShareContactsSelectorActivity selector = open(TestSupport.nextStarted());
        ListView contacts = (ListView) selector.findViewById(android.R.id.list);
        assertEquals(3, contacts.getCount());
        contacts.performItemClick(null, 1, 1);
        selector.findViewById(R.id.next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        Intent mail = chosen();
        assertArrayEquals(new String[]{"ann@example.com", "bob@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals(app.getString(R.string.send_by_email_subject_prefix) + "Alex Sample, Sample Company", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(file(mail).exists());
        assertTrue(selector.isFinishing());
    }

    /** The phone's contacts: Ann with two addresses and Bob with one. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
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
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
