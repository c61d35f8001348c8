/*
 * Checks the limit on importing phone contacts. With 31 contacts and no paid version, the
 * selector's FAB only shows the free-limit alert and stores nothing. Once a company card is
 * recorded, the same click starts the import, and the negative button on its dialog cancels it.
 * That leaves no imported rows and starts no activity. It reuses openSelector and importFinished
 * from ContactsImportJobsTest.
 */
package mobi.valdalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;

import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.contacts.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Importing phone contacts: the free limit (unpaid) and the company-card exception, then cancelling the import. */
@RunWith(RobolectricTestRunner.class)
public class ContactsImportLimitTest {

    static final Application APP = RuntimeEnvironment.getApplication();

    @Test
    public void moreThanThirtyNeedsThePaidVersionAndCancelUndoesTheImport() throws Exception {
        // Gives bindService calls for the sync service a real binder, as
        // ContactsImportJobsTest.setUp does.
        shadowOf(APP).setComponentNameAndServiceForBindService(new ComponentName(APP, SyncBusinessCardsIntentService.class),
                Robolectric.buildService(SyncBusinessCardsIntentService.class).create().get().onBind(null));
        PhoneContacts phone = PhoneContacts.install();
        // Ids 1 to 31 give 31 contacts, one more than the thirty named in the test.
        for (long id = 1; id <= 31; id++) {
            phone.put(id, "Contact " + id);
        }
        ContactsSyncSelectorListFragment selector = ContactsImportJobsTest.openSelector(TestSupport.launch(PagerActivity.prepareIntent(APP)));
        // All contacts are preselected in the selector, so this click asks to import all 31.
        selector.fab.performClick();
        assertEquals(APP.getString(R.string.free_version_import_limit_reached),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        TestSupport.settle();
        // The limit alert comes before any import work, so nothing is stored.
        assertTrue(BcbDAO.getInstance(APP).getGoogleContacts().isEmpty());

        // Recording a company card lets the same selection pass the limit check.
        PaymentHelper.setCompanyCardReceived(APP, true);
        selector.fab.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ContactsImportJobsTest.importFinished();
        // A count of 0 shows the cancel removed any rows the task had already written.
        assertEquals(0, BcbDAO.getInstance(APP).getGoogleContactsCount().intValue());
        assertNull(TestSupport.nextStarted());
    }
}
