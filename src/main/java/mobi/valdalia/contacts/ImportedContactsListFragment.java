/*
 * Shows the contacts of the imported-contacts folder in a sectioned RecyclerView with sticky
 * headers and a fast scroller, and lets the user open, filter or delete a card. getContent loads
 * contacts off the main thread and hands the list to the adapter, then calls refreshAdapterLink to
 * attach the adapter, rebuild the header decoration and toggle the empty label. Refresh and filter
 * requests arrive as Otto bus events, and the fragment is subscribed only between onResume and
 * onPause. Deleting goes through a confirmation dialog that writes to the database, removes the
 * row, posts a refresh and starts the sync service.
 */
package mobi.valdalia.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.search.material.library.MaterialSearchView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cards.CardOptions;
import mobi.valdalia.cards.OnSectionCardClick;
import mobi.valdalia.cards.RecyclerViewFastScroller;
import mobi.valdalia.cards.SectionCardListRecyclerAdapter;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshContactsEvent;

/**
 * Card taps and long presses reach this class through OnSectionCardClick, because the adapter is
 * built with this fragment as its click handler.
 */
public class ImportedContactsListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, CardOptionsCallback,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, Filter.FilterListener, OnSectionCardClick {

    /**
     * Built in onActivityCreated; it scopes the database query and names the folder in filter
     * logs.
     */
    private BcbFoldersWrapper folder;
    @BindView(R.id.contactList)
    RecyclerView contactList;
    private TextView text;
    private TextView empty;
    /**
     * The most recent filter query; the delayed filter runnable reads this field when it runs, not
     * when it was posted.
     */
    private CharSequence lastConstraint;
    /**
     * Rebuilt in each onActivityCreated and null before the first call, so getContactsList and
     * refreshAdapterLink must not run earlier.
     */
    protected SectionCardListRecyclerAdapter adapter;
    @BindView(R.id.fastscroller)
    RecyclerViewFastScroller fastScroller;
    /**
     * Replaced on every refreshAdapterLink so the sticky headers match the current items.
     */
    private StickyHeaderDecoration decoration;
    private MaterialSearchView searchView;
    private RequestManager mRequestManager;
    private int firstVisiblePosition;

    /**
     * Opens the detail screen for the tapped contact and tags the source as the normal cards list.
     */
    @Override public void onCardClick(ContactWrapper contact) {
        startActivity(CardDetailsActivity.prepareIntent(getApplicationContext(), contact, true,
                CardDetailsSource.Value.CARDS_LIST_NORMAL));
    }

    /**
     * Shows the option dialog as a child fragment, passing it the contact and its adapter
     * position, and logs the context-menu view.
     */
    @Override public void onCardLongClick(ContactWrapper contact, int position) {
        ActivityHelper.showFragmentDialog(ContactOptionsDialogFragment.newInstance(contact, position), getChildFragmentManager());
        FlurrySendEventHelper.sendCardsListContextMenuView();
    }

    /**
     * Reloads the list in the background; the new items replace the old ones when the load
     * finishes.
     */
    public void notifyNewItems() throws Exception {
        Logger.w("New imported items");
        getContent();
    }

	/**
	 * The arguments are an empty Bundle; the folder is not passed in but built in
	 * onActivityCreated.
	 */
	public static ImportedContactsListFragment newInstance() {
        Bundle args = new Bundle();
		ImportedContactsListFragment f = new ImportedContactsListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance retention is requested only when the fragment is not nested, since the
        // framework does not retain child fragments; a retained instance keeps the old adapter,
        // whose items onActivityCreated carries over.
        setRetainInstance(getParentFragment()==null);
        setHasOptionsMenu(true);
        // Glide requests use the application context, so image loading is not tied to this
        // fragment's lifecycle.
        mRequestManager = Glide.with(getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        folder = BcbFoldersWrapper.newImportedContactsFolder(getActivity());
        FlurrySendEventHelper.sendCardsListScreenEvent(folder);

        this.text = (TextView)findViewById(R.id.text);
        this.empty = (TextView)findViewById(R.id.empty);
        // An account folder, or any folder other than the all-cards folder, shows the empty-folder
        // text instead of the layout's default.
        if (folder.isAccountCardsFolder() || !folder.isAllCardsFolder())
            empty.setText(R.string.emptyFolder);
        // The search view lives in the activity layout, so it is looked up there and not in this
        // fragment's view.
        searchView = ButterKnife.findById(getActivity(), R.id.search_view);

        // After each layout pass the fast scroller is shown only when the list is at its top and
        // more items exist than fit; with rows 0 to 9 visible out of 40, 10 < 40 so it shows,
        // while 6 rows all visible gives 6, not above 6, so it hides. Away from the top, the
        // earlier visibility is kept.
        contactList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                if (firstVisibleItemPosition != 0) {
                    // this avoids trying to handle un-needed calls
                    if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                        // NO_POSITION means no child is laid out, as with an empty list, so the
                        // scroller is hidden.
                        fastScroller.setVisibility(View.GONE);
                        return;
                    } else {
                        return;
                    }
                }
                int lastVisibleItemPosition = findLastVisibleItemPosition();
                int visibleItemCount = lastVisibleItemPosition - firstVisibleItemPosition + 1;

                // Calculate the total number of items in the adapter.
                int totalItemCount = adapter.getItemCount();

                // Hide the fastscroller if all items fit on screen.
                fastScroller.setVisibility(totalItemCount > visibleItemCount ? View.VISIBLE : View.GONE);

            }
        });
        fastScroller.setRecyclerView(contactList);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        contactList.setClipToPadding(true);
        // The adapter is rebuilt for the current activity; with a retained instance the previously
        // loaded items are carried over, so they stay until the new load finishes.
        ArrayList<ContactWrapper> currentItems = new ArrayList<>();
        if (adapter != null) {
            currentItems.addAll(adapter.getItems());
        }
        adapter = new SectionCardListRecyclerAdapter(getActivity(), currentItems, mRequestManager, this);

        // The load is asynchronous, so refreshAdapterLink right after it attaches the adapter with
        // any carried-over items; onPostExecute replaces them with the loaded list.
        getContent();
        refreshAdapterLink();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // The menu may lack the search item, and then the search view is left without one.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null)
            searchView.setMenuItem(searchMenuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoBusProvider.getInstance().register(this);
        // The stored flag is cleared before posting so the refresh happens once; this fragment has
        // just registered, so the event also reaches onRefreshContactsEvent here and reloads this
        // list.
        if (PropertiesManager.shouldRefreshContactsList(getApplicationContext())) {
            PropertiesManager.setRefreshContactsList(getApplicationContext(), false);
            OttoBusProvider.getInstance().post(new RefreshContactsEvent());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume; refresh and filter events are not received
        // while paused.
        OttoBusProvider.getInstance().unregister(this);
        Logger.d("firstVisiblePosition = " + firstVisiblePosition);
        super.onPause();
    }

    /**
     * Returns the adapter's current list; calling it before onActivityCreated fails because
     * adapter is still null.
     */
    public List<ContactWrapper> getContactsList(){
        return adapter.getItems();
    }
    //make async task for retrieving the contacts content
    public void getContent(){

        // Runs on the thread pool, so this load can overlap other AsyncTasks instead of queuing on
        // the serial executor.
        new AsyncTask<Void, Void, List<ContactWrapper>>() {
            @Override
            protected List<ContactWrapper> doInBackground(Void... voids) {
                BcbDAO bcbDb = BcbDAO.getInstance(getApplicationContext());
                List<ContactWrapper> items;
                try {
                    // A null list is the failure signal that onPostExecute checks.
                    items = bcbDb.getContacts(false, getContactsSort(), folder );
                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                    items = null;
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<ContactWrapper> items) {
                // The load may finish after the fragment is detached, and isAdded then skips all
                // UI work; otherwise refreshAdapterLink runs after both success and failure.
                if (isAdded()){
                    if (items == null)
                    {
                        BcbDAO.showSQLiteErrorDialog(getActivity());
                    }
                    else
                    {
                        // The sort is read again from the stored setting and given to the adapter
                        // along with the items.
                        adapter.setSort(getContactsSort());
                        adapter.setItems(items);
                    }
                    refreshAdapterLink();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ContactWrapper.ContactsSort getContactsSort() {
        int sortPosition = PropertiesManager.getContactsSortPosition(getApplicationContext());
        // The stored position is used as an enum ordinal, so it must lie from 0 to the number of
        // sort values minus one, or this throws ArrayIndexOutOfBoundsException.
        return ContactWrapper.ContactsSort.values()[sortPosition];
    }

    /**
     * Reloads from the database whenever a refresh is posted, including the one this fragment
     * posts after a delete.
     */
    @Subscribe
    public void onRefreshContactsEvent(RefreshContactsEvent event) {
        getContent();

    }

    @Subscribe
    public void onFilterContactsEvent(FilterContactsEvent event) {

        // A query is taken unless both the stored constraint and the incoming query are empty, so
        // repeated empty queries schedule nothing; a null stored constraint, as before the first
        // event, always passes.
        if (lastConstraint == null || !lastConstraint.equals("") || !event.getQuery().equals("")) {
            lastConstraint = event.getQuery();
            Logger.i("filtering for : " + lastConstraint + " in " + folder.getName());
            // filter after a 300 ms delay, using the latest constraint
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached or hidden when the delay ends; filtering runs
                    // only while it is added and visible to the user, and the result comes back to
                    // onFilterComplete.
                    if (isAdded() && getUserVisibleHint()) {
                        adapter.getFilter().filter(lastConstraint, ImportedContactsListFragment.this);
                    }
                }
            }, 300);
        }
    }

    protected void refreshAdapterLink() {
        if (isAdded()){
            // The adapter is attached once per RecyclerView; later calls keep it and rely on
            // notifyDataSetChanged.
            if (contactList.getAdapter() == null) {
                contactList.setAdapter(adapter);
            }
            // The old decoration is removed before a new one is built from the adapter, so
            // decorations don't stack and the headers follow the current items.
            contactList.removeItemDecoration(decoration);
            decoration = new StickyHeaderDecoration(adapter, true);
            contactList.addItemDecoration(decoration);

            adapter.notifyDataSetChanged();
            // When the adapter has no items, the filter text is cleared and the empty label is
            // shown in its place.
            if (adapter.isEmpty()) {
                if (text != null)
                    text.setText("");
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // A filter with no matches shows the empty label; other counts clear it.
        if (count == 0 && text != null) {
            text.setText(R.string.empty);
        } else if (text != null) {
            text.setText("");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long id) {

        // Every long press is consumed with no other action; card long presses are handled by
        // onCardLongClick.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (text != null) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCardOptionSelected(CardOptions option, final ContactWrapper contact, final int contactPosition) {
        // Only DELETE is acted on; other options do nothing here.
        switch (option) {
            case DELETE:
                ActivityHelper.showDialog(getActivity(), createDeleteCardConfirmationDialog(contact, contactPosition));
                break;

        }
    }

    /**
     * Builds a cancelable yes/no dialog; "no" just closes it and "yes" deletes the contact.
     */
    private AlertDialog createDeleteCardConfirmationDialog(final ContactWrapper contact, final int contactPosition) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton(R.string.alert_button_no, null);
        dialogBuilder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The sync flag is set first, before the database write.
                    PropertiesManager.setPerformSync(getApplicationContext(), true);
                    FlurrySendEventHelper.sendCardDetailsDeleteCard(contact);
                    BcbDAO access = BcbDAO.getInstance(getApplicationContext());
                    if (contact.getGoogleContactId() != null) {
                        // mark contact as deleted - will be deleted when syncing with google contacts
                        access.setDeletedFlagForGoogleContact(contact);
                    } else {
                        // Contacts without a Google id are removed from the database right away.
                        access.deleteContact(contact);
                    }
                    // The row is removed by the position captured at long-press time, so the list
                    // must not have changed since then.
                    adapter.removeItem(contactPosition);
                    adapter.notifyItemRemoved(contactPosition);

                    // notify tabs about deleted contact
                    OttoBusProvider.getInstance().post(new RefreshContactsEvent());

                    // start sync service
                    getActivity().startService(SyncBusinessCardsIntentService.prepareIntentForSyncProcess(getApplicationContext()));
                } catch (SQLiteCheckedException e) {
                    // On a database error the row stays in the adapter, no refresh is posted and
                    // no sync starts; only the error dialog is shown.
                    e.printStackTrace();
                    BcbDAO.showSQLiteErrorDialog(getActivity());
                }
            }
        });
        dialogBuilder.setMessage(R.string.confirmCardDeleteMessage);
        return dialogBuilder.create();
    }
}
