/*
 * Checks that the app mirrors the chosen phone contacts into its own store. PhoneContacts.install
 * provides the phone rows, and both the main screen and a boot broadcast start ContactsService.
 * After each change notification, the test polls BcbDAO's phone-contact rows until they match.
 * Only ids set with setGoogleContactsIdsToSync are mirrored, and a contact removed on the phone
 * stays as a row marked deleted.
 */
package mobi.valdalia.contacts;

import static mobi.valdalia.contacts.ContactsListJobsTest.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Organization;

import com.evririo.android.library.content.PropertiesManager;

import java.util.Arrays;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts mirror: started by the main screen and at boot, it follows the chosen phone contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsMirrorJobsTest {

    /** The mirrored rows, once the mirror has drawn their cards (slow machines take a while). */
    static void assertMirrored(BcbDAO dao, String expected) throws Exception {
        // Settles up to 10 times, stopping early once the rows match. The final assert then
        // reports any mismatch.
        for (int i = 0; i < 10 && !expected.equals(rows(dao)); i++) {
            TestSupport.settle();
        }
        assertEquals(expected, rows(dao));
    }

    static String rows(BcbDAO dao) throws Exception {
        StringBuilder rows = new StringBuilder();
        for (ContactWrapper c : dao.getGoogleContacts()) {
            // One entry per row: phone contact id, full name, company and an optional " deleted".
            // A missing company appends "null", as in the expected "8 Anna Nowak null; ".
            rows.append(c.getGoogleContactId()).append(' ').append(c.getUserNameAndSurname()).append(' ')
                    .append(c.getCompanyName()).append(c.isDeletedSafe() ? " deleted; " : "; ");
        }
        return rows.toString();
    }

    @Test
    public void followsChosenPhoneContacts() throws Exception {
        shadowOf(APP).setComponentNameAndServiceForBindService(new ComponentName(APP, SyncBusinessCardsIntentService.class),
                Robolectric.buildService(SyncBusinessCardsIntentService.class).create().get().onBind(null));
        PhoneContacts phone = PhoneContacts.install();
        phone.put(7, "Jan Kowalski", new String[]{Organization.CONTENT_ITEM_TYPE, "Acme"});
        phone.put(8, "Anna Nowak");
        phone.put(9, "Not Chosen");
        // Only ids 7 and 8 are chosen, so contact 9 must never appear among the rows.
        PropertiesManager.setGoogleContactsIdsToSync(APP, Arrays.asList(7L, 8L));
        PropertiesManager.setContactsSync(APP, true);

        TestSupport.launch(PagerActivity.prepareIntent(APP));
        APP.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.settle();
        int started = 0;
        // One start comes from launching the main screen and one from the boot broadcast, giving
        // the expected count of 2.
        for (Intent i : shadowOf(APP).getAllStartedServices()) {
            started += i.getComponent().getClassName().equals(ContactsService.class.getName()) ? 1 : 0;
        }
        assertEquals(2, started);
        // Robolectric only records started services, so the test creates the mirror service itself
        // and sends it a start command.
        Robolectric.buildService(ContactsService.class).create().startCommand(0, 1);

        BcbDAO dao = BcbDAO.getInstance(APP);
        phone.notifyChange();
        assertMirrored(dao, "7 Jan Kowalski Acme; 8 Anna Nowak null; ");

        // Changes contact 7's company and deletes contact 8 on the phone before notifying.
        phone.put(7, "Jan Kowalski", new String[]{Organization.CONTENT_ITEM_TYPE, "Beta"});
        phone.delete(8);
        phone.notifyChange();
        assertMirrored(dao, "7 Jan Kowalski Beta; 8 Anna Nowak null deleted; ");
        // Mirroring a change also flags the contacts list for a refresh.
        assertTrue(PropertiesManager.shouldRefreshContactsList(APP));
    }
}
