package mobi.valdalia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evririo.android.library.app.BcbApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ReceiveCardJobsTest extends CardsTestBase {

    /** The sample card the app stores on its first run. */
    static final String SAMPLE_CARD_ID = "j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876";

    /** The details screen the app opens for the stored card (after the receiving one finishes). */
    ContactWrapper stored(CardDetailsActivity receiving) throws Exception {
        for (int i = 0; i < 10 && !receiving.isFinishing(); i++) {
            TestSupport.settle();
        }
        assertTrue(receiving.isFinishing());
        Intent next = TestSupport.nextStarted();
        assertEquals(CardDetailsActivity.class.getName(), next.getComponent().getClassName());
        ContactWrapper contact = (ContactWrapper) next.getSerializableExtra("contact");
        ContactWrapper row = BcbDAO.getInstance(app).getContactByCardId(contact.getCardId());
        assertFalse(row.isOwner());
        assertTrue(new File(BcbApplication.getNewBusinessCardsDirectory(app), row.getArchiveUrl()).exists());
        return row;
    }

    @Test
    public void cardFromBcLinkIsDownloadedWithProgressAndSaved() throws Exception {
        String cloudId = server().addCard("ext-1", archive(false));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18089/cloud/" + cloudId + ".bc"));
        link.setClassName(app, CardDetailsActivity.class.getName());
        CardDetailsActivity screen = open(link);
        assertEquals("Alex Sample", stored(screen).getUserNameAndSurname());
        AlertDialog progress = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.downloading_card), shadowOf(progress).getTitle().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cardFromFileContentOrBytesIsSaved() throws Exception {
        File file = new File(app.getCacheDir(), "Alex.bc");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(archive(false));
        }
        stored(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClassName(app, CardDetailsActivity.class.getName())));

        Robolectric.setupContentProvider(Attachments.class, "mail");
        Uri content = Uri.parse("content://mail/" + file.getName());
        stored(open(new Intent(Intent.ACTION_VIEW, content).setClassName(app, CardDetailsActivity.class.getName())));

        stored(open(CardDetailsActivity.prepareIntentWithBytes(app, archive(false))));
    }

    @Test
    public void freeVersionKeepsAtMostThirtyReceivedCards() throws Exception {
        for (int i = 0; i < 20 && BcbDAO.getInstance(app).getContactByCardId(SAMPLE_CARD_ID) == null; i++) {
            TestSupport.settle();
        }
        for (int i = 0; i < 30; i++) {
            ContactWrapper c = new ContactWrapper();
            c.setCardId("received-" + i);
            BcbDAO.getInstance(app).insertContact(c, false);
        }
        int before = BcbDAO.getInstance(app).getContactsCount(false);
        CardDetailsActivity screen = open(CardDetailsActivity.prepareIntentWithBytes(app, archive(false)));
        assertNotNull(shown(screen, PaymentHelper.BuyPaidVersionDialog.class));
        assertEquals(before, BcbDAO.getInstance(app).getContactsCount(false).intValue());
        assertNull(TestSupport.nextStarted());
    }

    /** A mail app's attachments: files of the cache directory. */
    public static class Attachments extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "application/bc"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
