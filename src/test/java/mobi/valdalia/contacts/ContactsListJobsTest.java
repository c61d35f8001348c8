/*
 * Exercises the main screen's all-cards page: sorting by first name and by surname under letter
 * headers, text search, opening a card, and deleting one through its long-press menu. card puts
 * rows straight into BcbDAO, page finds the visible list fragment for a pager position, and names
 * renders its adapter rows as "name @header". A sync service binder is registered first, and the
 * final check expects the delete to start that service.
 */
package mobi.valdalia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.search.material.library.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cards.SectionCardListRecyclerAdapter;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsListJobsTest {

    /**
     * Shared with the other contacts tests through static import.
     */
    static final Application APP = RuntimeEnvironment.getApplication();

    /** A received card, stored as the app stores one. */
    static void card(String name, String surname) throws Exception {
        ContactWrapper c = new ContactWrapper();
        c.setUserName(name);
        c.setUserSurname(surname);
        // The card id is name and surname joined, for example "AnnaNowak", which the delete check
        // looks up.
        c.setCardId(name + surname);
        c.setDirectoryUrl(c.getCardId());
        c.setCardBitmapUrl(c.getCardId() + "/bitmap");
        BcbDAO.getInstance(APP).insertContact(c, false);
    }

    /** The main screen opened on the given page; the page's list once loaded. */
    static ContactsListFragment page(PagerActivity pager, int position) throws Exception {
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(position);
        TestSupport.settle();
        // Returns the list fragment the pager shows, and fails with an AssertionError if there is
        // none.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsListFragment && f.getUserVisibleHint()) {
                return (ContactsListFragment) f;
            }
        }
        throw new AssertionError("no list on page " + position);
    }

    static List<String> names(ContactsListFragment list) {
        SectionCardListRecyclerAdapter adapter = (SectionCardListRecyclerAdapter) list.contactList.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A header suffix is added only when the header id is nonzero, for example "Jan @K".
            names.add(adapter.getItem(i).getUserName() + (adapter.getHeaderId(i) == 0 ? "" : " @" + adapter.getHeaderText(i)));
        }
        return names;
    }

    @Test
    public void allCardsSortsSearchesOpensAndDeletes() throws Exception {
        // Registers a binder from a sync service built without an intent, so the app's bind calls
        // reach a live service.
        shadowOf(APP).setComponentNameAndServiceForBindService(new ComponentName(APP, SyncBusinessCardsIntentService.class),
                Robolectric.buildService(SyncBusinessCardsIntentService.class).create().get().onBind(null));
        TestSupport.settle(); // the app's first run stores its sample card ("Alex")
        card("Łukasz", "Żółć");
        card("Anna", "Nowak");
        card("Jan", "Kowalski");
        PagerActivity pager = TestSupport.launch(PagerActivity.prepareIntent(APP));
        ContactsListFragment list = page(pager, 1);
        // Sorted by first name with first-letter headers. Ł comes after J in the expected order.
        assertEquals("[Alex @A, Anna @A, Jan @J, Łukasz @Ł]", names(list).toString());
        assertEquals(View.VISIBLE, list.fastScroller.getVisibility());

        Menu menu = ((Toolbar) pager.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_sort, 0);
        // The sort dialog's rows follow ContactsSort, so the row index is the enum's ordinal.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView())
                .performItemClick(ContactWrapper.ContactsSort.USER_SURNAME.ordinal());
        TestSupport.settle();
        assertEquals("[Jan @K, Anna @N, Alex @S, Łukasz @Ż]", names(list).toString());

        menu.performIdentifierAction(R.id.action_search, 0);
        ((MaterialSearchView) pager.findViewById(R.id.search_view)).setQuery("zolc LUKASZ", false);
        TestSupport.settle();
        assertEquals("[Łukasz @Ż]", names(list).toString());
        ((MaterialSearchView) pager.findViewById(R.id.search_view)).setQuery("", false);
        TestSupport.settle();
        assertEquals(4, names(list).size());
        ((MaterialSearchView) pager.findViewById(R.id.search_view)).closeSearch();
        TestSupport.settle();
        assertEquals(4, names(list).size());

        // After the surname sort, position 1 is the Nowak card. Its click starts the details
        // screen with that card in the "contact" extra.
        list.contactList.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = TestSupport.nextStarted();
        assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Nowak", ((ContactWrapper) details.getSerializableExtra("contact")).getUserSurname());

        // Cleared so the final check sees only services started by the delete.
        shadowOf(APP).clearStartedServices();
        list.contactList.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // Picks the first entry of the long-press menu, then confirms the dialog that follows.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The card stays in the store, marked deleted, while the list drops it.
        assertTrue(BcbDAO.getInstance(APP).getContactByCardId("AnnaNowak").isDeletedSafe());
        assertEquals("[Jan @K, Alex @S, Łukasz @Ż]", names(list).toString());
        assertTrue(shadowOf(APP).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent().getClassName().equals(SyncBusinessCardsIntentService.class.getName())));
    }
}
