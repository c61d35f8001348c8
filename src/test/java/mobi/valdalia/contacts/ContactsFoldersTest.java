/*
 * Builds a main screen whose cards fall into different page filters, then records what each page
 * lists. Accounts go in through CloudDAO, cards through BcbDAO, and the custom folder and its card
 * link go straight into the bcb_folders tables. The test pages through the ViewPager and compares
 * one "title: names" entry per page against the expected text.
 */
package mobi.valdalia.contacts;

import static mobi.valdalia.contacts.ContactsListJobsTest.APP;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.database.DatabaseClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which cards each folder page of the main screen lists (logged in, a personal and a company account, a custom folder). */
@RunWith(RobolectricTestRunner.class)
public class ContactsFoldersTest {

    /**
     * Card id, directory and bitmap path are all built from the name. receivedDaysAgo is a long,
     * so 60 days gives 60*24*3600*1000 = 5,184,000,000 ms without int overflow.
     */
    static void card(String name, Long accountId, boolean scanned, boolean ocr, Long googleContactId, long receivedDaysAgo) throws Exception {
        ContactWrapper c = new ContactWrapper();
        c.setUserName(name);
        c.setCardId(name);
        c.setDirectoryUrl(name);
        c.setCardBitmapUrl(name + "/bitmap");
        c.setAccountId(accountId);
        c.setScanned(scanned);
        c.setOcr(ocr);
        c.setGoogleContactId(googleContactId);
        c.setReceivedDate(System.currentTimeMillis() - receivedDaysAgo * 24 * 3600 * 1000);
        BcbDAO.getInstance(APP).insertContact(c, false);
    }

    /**
     * Every account made here is active and owned by user 1, the same user_id the folder rows
     * carry.
     */
    static AccountWrapper account(long id, String type, String name) {
        AccountWrapper a = new AccountWrapper();
        a.setAccountId(id);
        a.setAccountType(type);
        a.setAccountName(name);
        a.setOwnerId(1L);
        a.setActive(true);
        return a;
    }

    @Test
    public void eachFolderListsItsCards() throws Exception {
        // Settling first lets the app store its first-run sample card, which is why the all-cards
        // and new-cards lists also hold it.
        TestSupport.settle();
        PropertiesManager.setLoggedIn(APP, true);
        CloudDAO.getInstance(APP).clearAndInsertAccounts(Arrays.asList(account(1, "PERSONAL", "Me"), account(2, "COMPANY", "Acme")));
        card("Fresh", null, false, false, null, 1);
        card("Old", 2L, false, false, null, 60);
        card("Ocr", 1L, true, true, null, 60);
        card("Raw", null, true, false, null, 60);
        card("Phone", null, false, false, 5L, 1);
        // Folder 9, named VIP, and a link from it to the card whose external id is "Old".
        ContentValues folder = new ContentValues();
        folder.put("folder_id", 9);
        folder.put("name", "VIP");
        folder.put("user_id", 1);
        DatabaseClient.init(APP).insertOrUpdate("bcb_folders", folder, null);
        ContentValues link = new ContentValues();
        link.put("folder_id", 9);
        link.put("card_id", 1);
        link.put("user_id", 1);
        link.put("external_id", "Old");
        DatabaseClient.init(APP).insertOrUpdate("bcb_folders_cards", link, null);

        PagerActivity pager = TestSupport.launch(PagerActivity.prepareIntent(APP));
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        List<String> shown = new ArrayList<>();
        // Starts at page 1, so page 0 is not recorded.
        for (int i = 1; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i);
            TestSupport.settle();
            for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
                // Only the page the pager shows has its user-visible hint set, so each page adds
                // one entry.
                if (f != null && f.getUserVisibleHint()) {
                    StringBuilder names = new StringBuilder(pages.getAdapter().getPageTitle(i) + ":");
                    for (ContactWrapper c : f instanceof ContactsListFragment ? ((ContactsListFragment) f).getContactsList()
                            : ((ImportedContactsListFragment) f).getContactsList()) {
                        names.append(' ').append(c.getUserName());
                    }
                    shown.add(names.toString());
                }
            }
        }
        // Fresh was received a day ago, so it is new. Phone has a phone contact id, so it shows
        // only under imported contacts. Ocr and Raw are scanned, and Raw, lacking OCR, is also not
        // recognised. Ocr belongs to account 1, the personal one. Old belongs to account 2, the
        // company, and sits in the VIP folder.
        assertEquals("[All cards: Alex Fresh Ocr Old Raw, New cards: Alex Fresh, Imported contacts: Phone, Scanned cards: Ocr Raw,"
                + " Not recognised: Raw, Personal cards: Ocr, Acme: Old, VIP: Old]", shown.toString());
    }
}
