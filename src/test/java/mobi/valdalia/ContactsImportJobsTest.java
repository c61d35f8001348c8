/*
 * Drives the phone-contacts import end to end through real screens. It starts from the main
 * pager's import FAB, grants READ_CONTACTS in the selector, imports the chosen contacts as cards,
 * then deletes one from the imported page. Finally it blocks card storage so the import fails.
 * openSelector and importFinished are static so ContactsImportLimitTest reuses them. Each test
 * starts with a fresh fake contacts provider from PhoneContacts.install.
 */
package mobi.valdalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.contacts.ContactsService;
import mobi.valdalia.contacts.ImportedContactsListFragment;
import mobi.valdalia.contacts.PhoneContacts;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsImportJobsTest {

    static final Application APP = RuntimeEnvironment.getApplication();
    private PhoneContacts phone;

    @Before
    public void setUp() throws Exception {
        // Makes a bindService call for SyncBusinessCardsIntentService receive the binder of a real
        // created instance, so screens that bind to it get a working service.
        shadowOf(APP).setComponentNameAndServiceForBindService(new ComponentName(APP, SyncBusinessCardsIntentService.class),
                Robolectric.buildService(SyncBusinessCardsIntentService.class).create().get().onBind(null));
        // A fresh fake phone contacts store per test, filled with put(id, name, data rows...).
        phone = PhoneContacts.install();
    }

    /** The main screen's FAB "import contacts": the selector, given READ_CONTACTS when it asks. */
    static ContactsSyncSelectorListFragment openSelector(PagerActivity pager) throws Exception {
        pager.findViewById(R.id.fabImportContacts).performClick();
        ContactsSyncSelectorActivity selector = TestSupport.launch(TestSupport.nextStarted());
        ShadowActivity.PermissionsRequest request = shadowOf(selector).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
        TestSupport.nextStarted(); // the system's permission screen: the user allows
        shadowOf(APP).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is delivered by hand with PERMISSION_GRANTED, matching the grant just made on
        // the application.
        selector.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.settle();
        return (ContactsSyncSelectorListFragment) selector.getSupportFragmentManager().findFragmentById(R.id.frameList);
    }

    /** The screen handles what the user did, then the import task (serial executor; drawing cards is slow on some machines) ends. */
    static void importFinished() throws Exception {
        // Runs the main-thread work the click queued, which submits the import task.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the latch opens only after the
        // import task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Lets the task's main-thread completion, such as dialogs or starting activities, run
        // before the caller asserts.
        TestSupport.settle();
    }

    @Test
    public void importsChosenPhoneContactsAsCards() throws Exception {
        // Contact 7 gets a mobile number and an email as data rows, while contact 8 below has only
        // a name.
        phone.put(7, "Jan Kowalski", new String[]{Phone.CONTENT_ITEM_TYPE, "+48600100200", String.valueOf(Phone.TYPE_MOBILE)},
                new String[]{Email.CONTENT_ITEM_TYPE, "jan@example.com"});
        phone.put(8, "Anna Nowak");
        PagerActivity pager = TestSupport.launch(PagerActivity.prepareIntent(APP));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(3); // the "Imported contacts" page
        TestSupport.settle();
        ImportedContactsListFragment imported = null;
        // Scans all fragments and keeps the last ImportedContactsListFragment found.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            imported = f instanceof ImportedContactsListFragment ? (ImportedContactsListFragment) f : imported;
        }
        assertTrue(imported.getContactsList().isEmpty());

        ContactsSyncSelectorListFragment selector = openSelector(pager);
        ListView list = selector.getListView();
        // "Anna Nowak" is listed first even though she was put after Jan.
        assertEquals("Anna Nowak", ((ContactWrapper) list.getItemAtPosition(0)).getUserNameAndSurname());
        // The second row starts checked, so contacts come preselected.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        // Clears every row, then checks only row 1 (Jan), leaving a mixed selection that neither
        // select-all nor unselect-all shows as checked.
        selector.unselectAll.performClick();
        shadowOf(list).performItemClick(1);
        assertFalse(selector.selectAll.isChecked() || selector.unselectAll.isChecked());
        selector.fab.performClick();
        // The progress dialog titled "syncing contacts" shows while the import runs.
        assertEquals(APP.getString(R.string.syncing_contacts), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        importFinished();

        List<ContactWrapper> rows = BcbDAO.getInstance(APP).getGoogleContacts();
        // Only Jan was chosen, so exactly one imported row exists.
        assertEquals(1, rows.size());
        assertEquals("+48600100200", rows.get(0).getUserPhoneMobile());
        assertEquals("jan@example.com", rows.get(0).getUserEmail());
        // The import drew a card image for Jan and wrote a non-empty file for it in the new-cards
        // directory.
        assertTrue(new File(BcbApplication.getNewBusinessCardsDirectory(APP), rows.get(0).getCardBitmapUrl()).length() > 0);
        // The phone contact id 7 is remembered for later syncing, and ContactsService is started.
        assertEquals(Arrays.asList(7L), PropertiesManager.getGoogleContactsIdsToSync(APP));
        assertTrue(shadowOf(APP).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ContactsService.class.getName())));
        // After the import the selector starts the main screen with IMPORT_COMPLETED set, which is
        // passed to the pager by hand via onNewIntent.
        Intent main = TestSupport.nextStarted();
        assertTrue(main.getBooleanExtra(ContactsSyncSelectorListFragment.IMPORT_COMPLETED, false));
        pager.onNewIntent(main);
        TestSupport.settle();
        assertEquals("Jan Kowalski", imported.getContactsList().get(0).getUserNameAndSurname());

        ((RecyclerView) imported.getView().findViewById(R.id.contactList)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(BcbDAO.getInstance(APP).getContactByGoogleContactId(7).isDeletedSafe());
        assertTrue(imported.getContactsList().isEmpty());

        // no room for the cards' files: the import warns and stays on the selector
        phone.put(9, "Ewa Lis");
        pager.findViewById(R.id.fabImportContacts).performClick();
        ContactsSyncSelectorActivity again = TestSupport.launch(TestSupport.nextStarted());
        // The cards directory is removed, deepest paths first via reverse ordering, and replaced
        // by a plain file of the same name, so no card file can be written.
        File cards = new File(BcbApplication.getNewBusinessCardsDirectory(APP));
        Files.walk(cards.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        assertTrue(cards.createNewFile());
        ((ContactsSyncSelectorListFragment) again.getSupportFragmentManager().findFragmentById(R.id.frameList)).fab.performClick();
        importFinished();
        assertEquals(APP.getString(R.string.insufficient_storage_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // On failure no activity is started and the selector stays open behind the
        // insufficient-storage alert.
        assertNull(TestSupport.nextStarted());
        assertFalse(again.isFinishing());
    }
}
