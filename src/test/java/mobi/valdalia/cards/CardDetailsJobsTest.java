package mobi.valdalia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.internal.wysiwyg.WysiwygActivity;

import java.io.File;
import java.util.ArrayList;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cardscanner.CardScanContactEditorActivity;
import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.UploadBusinessCardParameter;
import mobi.valdalia.cloud.model.UploadBusinessCardResponse;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CardDetailsJobsTest extends CardsTestBase {

    CardDetailsActivity details(ContactWrapper card) throws Exception {
        return open(CardDetailsActivity.prepareIntent(app, card, true, CardDetailsSource.Value.CARDS_LIST_NORMAL));
    }

    @Test
    public void ownCardShowsBothSidesFlipsAndRunsItsActions() throws Exception {
        ContactWrapper card = ownCard("cloud7");
        CardDetailsActivity screen = details(card);
        View front = screen.findViewById(R.id.cardFront), back = screen.findViewById(R.id.cardBack);
        assertTrue(texts(front).contains("Alex Sample"));
        assertTrue(texts(back).contains("Sample Company"));
        assertEquals(View.INVISIBLE, back.getVisibility());

        swipeUp(front);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, front.getVisibility());
        swipeUp(back);
        assertEquals(View.VISIBLE, front.getVisibility());

        screen.findViewById(R.id.overflow_edit_card).performClick();
        Intent edit = TestSupport.nextStarted();
        assertEquals(WysiwygActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(card.getCardId(), ((ContactWrapper) edit.getSerializableExtra("contact")).getCardId());

        screen.findViewById(R.id.overflow_save_on_nfc_tag).performClick();
        Intent nfc = TestSupport.nextStarted();
        assertEquals(WriteNfcTagCustomLinkActivity.class.getName(), nfc.getComponent().getClassName());
        assertEquals("http://localhost:18089/cloud/cloud7.bc", nfc.getStringExtra("link"));

        screen.findViewById(R.id.overflow_export_jpeg).performClick();
        File[] jpegs = new File(Environment.getExternalStorageDirectory(), "ValdaLia").listFiles();
        assertEquals(1, jpegs.length);
        assertTrue(jpegs[0].getName().startsWith("Alex_Sample_") && jpegs[0].getName().endsWith("_FRONT.jpg"));
        ShadowDialog.getLatestDialog().dismiss();

        screen.findViewById(R.id.overflow_delete_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(BcbDAO.getInstance(app).getContactById(card.getContactId()).isDeletedSafe());
        assertFalse(new File(BcbApplication.getNewBusinessCardsDirectory(app), card.getDirectoryUrl()).exists());
        assertEquals(SyncBusinessCardsIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannedCardEditsProfileMakesInteractiveAndReceivedCardExportsToContacts() throws Exception {
        ContactWrapper scanned = card(null, false, true);
        CardDetailsActivity screen = details(scanned);
        assertEquals(View.GONE, screen.findViewById(R.id.overflow_export_contact).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overflow_edit_profile).getVisibility());
        screen.findViewById(R.id.overflow_edit_profile).performClick();
        Intent profile = TestSupport.nextStarted();
        assertEquals(CardScanContactEditorActivity.class.getName(), profile.getComponent().getClassName());

        screen.findViewById(R.id.overflow_make_interactive).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_ocr_info_2), shadowOf(info).getMessage().toString());
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.settle();
        assertEquals(CreateAccountActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        ContactWrapper received = card(null, false, false);
        screen = details(received);
        assertEquals(View.GONE, screen.findViewById(R.id.overflow_edit_card).getVisibility());
        screen.findViewById(R.id.overflow_export_contact).performClick();
        Intent insert = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Alex Sample", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Sample Company", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        ArrayList<ContentValues> rows = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals("+48 600 100 200", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }

    @Test
    public void subscriberResolvesConflictsAndMovesTheCardToAnAccount() throws Exception {
        subscribe();
        ContactWrapper card = ownCard(null);
        AccountWrapper account = AccountsSingleton.INSTANCE.getAccounts(app).get(0);
        card.setAccountId(account.getAccountId());
        UploadBusinessCardResponse uploaded = CloudDAO.getInstance(app).uploadBusinessCard(new UploadBusinessCardParameter(card, account.getAccountId()), null);
        card.setCloudId(uploaded.getCloudId());
        card.setSyncStatus("CONFLICT");
        BcbDAO.getInstance(app).insertOrReplaceContact(card);

        CardDetailsActivity screen = details(card);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        ContactWrapper overridden = BcbDAO.getInstance(app).getContactById(card.getContactId());
        assertEquals("SYNCED", overridden.getSyncStatus());
        assertTrue(overridden.getUpdateDate() > uploaded.getUpdateDate());
        ImageView dot = (ImageView) screen.findViewById(R.id.sync_status_button);
        assertEquals(R.drawable.sync_green_dot, shadowOf(dot.getDrawable()).getCreatedFromResId());

        dot.performClick();
        TestSupport.settle();
        PropertiesManager.setRefreshContactsList(app, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(PropertiesManager.shouldRefreshContactsList(app));

        overridden.setSyncStatus("CONFLICT");
        BcbDAO.getInstance(app).insertOrReplaceContact(overridden);
        screen = details(overridden);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.settle();
        assertEquals("NOT_SYNCED", BcbDAO.getInstance(app).getContactById(card.getContactId()).getSyncStatus());
        Intent download = TestSupport.nextStarted();
        assertEquals("http://localhost:18089/cloud/" + uploaded.getCloudId() + ".bc", download.getDataString());
        CardDetailsActivity downloading = open(download);
        for (int i = 0; i < 10 && !downloading.isFinishing(); i++) {
            TestSupport.settle();
        }
        ContactWrapper downloaded = BcbDAO.getInstance(app).getContactById(card.getContactId());
        assertEquals("SYNCED", downloaded.getSyncStatus());
        assertTrue(downloaded.isOwner());
        assertEquals(CardDetailsActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    static void swipeUp(View side) throws Exception {
        long t = SystemClock.uptimeMillis();
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        side.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10, 0));
        TestSupport.settle();
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
