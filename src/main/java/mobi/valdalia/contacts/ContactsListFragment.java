/*
 * Shows the contacts of one folder in a RecyclerView with sticky section headers and a fast
 * scroller. Contacts are loaded off the main thread from BcbDAO in the saved sort order, then
 * handed to the adapter. The folder comes from the arguments set by newInstance and is read in
 * onActivityCreated before any load. While resumed, the fragment listens on the Otto bus: refresh
 * events reload the list, and filter events run the adapter filter after a 300 ms delay. Tapping a
 * card opens its details, and a long press opens an options dialog whose delete choice asks for
 * confirmation, deletes the contact, reloads the list and starts a sync.
 */
package mobi.valdalia.contacts;

import android.content.Context;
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

public class ContactsListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, CardOptionsCallback,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, Filter.FilterListener, OnSectionCardClick {

    /**
     * Key under which newInstance stores the folder and onActivityCreated reads it back.
     */
    private static final String FOLDER = "FOLDER";
    private TextView text;
    private MaterialSearchView searchView;
    private TextView empty;
    /**
     * Query from the last FilterContactsEvent, null until the first one arrives; the delayed
     * filter reads it when it runs, not when it is posted.
     */
    private CharSequence lastConstraint;

    @BindView(R.id.contactList)
    RecyclerView contactList;

    @BindView(R.id.fastscroller)
    RecyclerViewFastScroller fastScroller;

    private BcbFoldersWrapper folder;
    /**
     * Kept so refreshAdapterLink can remove the previous decoration before adding a new one built
     * on the current items.
     */
    private StickyHeaderDecoration decoration;
    /**
     * Created only when null, so a retained instance keeps its adapter and loaded items when the
     * view is recreated.
     */
    private SectionCardListRecyclerAdapter adapter;

    private int firstVisiblePosition;
    private RequestManager mRequestManager;

    @Override
    public void onCardClick(ContactWrapper contact) {
        startActivity(CardDetailsActivity.prepareIntent(getApplicationContext(), contact, true,
                CardDetailsSource.Value.CARDS_LIST_NORMAL));
    }

    @Override
    public void onCardLongClick(ContactWrapper contact, int position) {
        // The child fragment manager ties the dialog to this fragment; the dialog is given the
        // contact and its adapter position.
        ActivityHelper
                .showFragmentDialog(ContactOptionsDialogFragment.newInstance(contact, position), getChildFragmentManager());
        FlurrySendEventHelper.sendCardsListContextMenuView();

    }

    /**
     * Use this instead of the constructor: onActivityCreated reads the folder from the arguments,
     * and without it the folder would be null.
     */
    public static ContactsListFragment newInstance(BcbFoldersWrapper folder) {
        Bundle args = new Bundle();
        args.putSerializable(FOLDER, folder);
        ContactsListFragment f = new ContactsListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //retain the instance across configuration changes unless it is nested in another fragment
        setRetainInstance(getParentFragment() == null);

        //setting attribute to make it know that the fragment has its own menu
        setHasOptionsMenu(true);

        //load the images
        mRequestManager = Glide.with(getApplicationContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        // Binds contactList and fastScroller, which onActivityCreated uses straight away.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        folder = (BcbFoldersWrapper) getArguments().getSerializable(FOLDER);
        FlurrySendEventHelper.sendCardsListScreenEvent(folder);

        text = (TextView) findViewById(R.id.text);
        empty = (TextView) findViewById(R.id.empty);

        // Only a plain all-cards folder keeps the layout's default empty text; every other folder,
        // and the account cards folder, shows the empty-folder message.
        if (folder.isAccountCardsFolder() || !folder.isAllCardsFolder()) {
            empty.setText(R.string.emptyFolder);
        }

        // The search view belongs to the activity layout, so it is looked up through the activity,
        // not this fragment's view.
        searchView = (MaterialSearchView) ButterKnife.findById(getActivity(), R.id.search_view);

        contactList.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                // show the fast scroller only when the list does not fit on the screen
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                if (firstVisibleItemPosition == 0) {
                    int lastVisibleItemPosition = findLastVisibleItemPosition();
                    int itemsShown = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                    fastScroller.setVisibility(adapter.getItemCount() > itemsShown ? View.VISIBLE: View.GONE);
                } else if (firstVisibleItemPosition == -1) {
                    fastScroller.setVisibility(View.GONE);
                }
            }
        });




        fastScroller.setRecyclerView(contactList);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        contactList.setClipToPadding(true);

        // On a retained instance the old items are shown at once while getContent reloads them.
        if(adapter == null) {
            adapter = new SectionCardListRecyclerAdapter(getActivity(), new ArrayList<ContactWrapper>(), mRequestManager,
                    this);
        }

        // getContent is asynchronous, so this first refreshAdapterLink attaches the adapter with
        // whatever items it holds now; it runs again when the load finishes.
        getContent();
        refreshAdapterLink();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu may lack a search item, in which case the search view stays unlinked.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchView.setMenuItem(searchMenuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so bus events posted while paused never
        // reach this fragment.
        OttoBusProvider.getInstance().register(this);

        // The flag is cleared before posting so the forced refresh happens once; the event also
        // reaches this fragment's own onRefreshContactsEvent, since it was just registered.
        if(PropertiesManager.shouldRefreshContactsList(getApplicationContext())) {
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
        OttoBusProvider.getInstance().unregister(this);
        Logger.d("firstVisiblePosition = " + firstVisiblePosition);
        super.onPause();
    }

    public List<ContactWrapper> getContactsList() {
        // Returns the adapter's current items; the adapter exists only after onActivityCreated has
        // run.
        return adapter.getItems();
    }

    public void getContent() {
        // Each call starts its own task on the thread pool, so loads can overlap, and whichever
        // finishes last sets the items.
        AsyncTask<Void, Void, List<ContactWrapper>> getContentTask = new AsyncTask<Void, Void, List<ContactWrapper>>() {

            @Override
            protected List<ContactWrapper> doInBackground(Void... params) {
                BcbDAO dao = BcbDAO.getInstance(getApplicationContext());
                List<ContactWrapper> contacts = null;
                try {
                    // Stays null when the query throws, which onPostExecute treats as an error.
                    contacts = dao.getContacts(false, getContactsSort(), folder);
                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                }

                return contacts;
            }

            @Override
            protected void onPostExecute(List<ContactWrapper> items) {
                // The fragment may have been detached during the load, leaving no activity or
                // views to update.
                if (!isAdded()) {
                    return;
                }
                if (items == null) {
                    BcbDAO.showSQLiteErrorDialog(getActivity());
                } else {
                    // The sort is set before the items so the sections are built in the order the
                    // items were loaded.
                    adapter.setSort(getContactsSort());
                    adapter.setItems(items);
                }

                // Runs after an error too, so the empty view matches what the adapter holds.
                refreshAdapterLink();

            }

        };
        getContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ContactWrapper.ContactsSort getContactsSort() {
        int sortPosition = PropertiesManager.getContactsSortPosition(getApplicationContext());
        // The stored position is used as the enum ordinal; a value outside the enum's range
        // throws.
        return ContactWrapper.ContactsSort.values()[sortPosition];
    }

    @Subscribe
    public void onRefreshContactsEvent(RefreshContactsEvent event) {
        getContent();
    }

    @Subscribe
    public void onFilterContactsEvent(FilterContactsEvent event) {
        // skip an empty filter while the list is already unfiltered
        if (lastConstraint != null && lastConstraint.equals("") && event.getQuery().equals("")) {
            return;
        }
        lastConstraint = event.getQuery();
        Logger.i("filtering for : " + lastConstraint + " in " + folder.getName());

        // Each event posts its own runnable, but each one filters with the latest query, so quick
        // typing ends on the newest text.
        getView().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Only an attached fragment that is the page the user sees applies the filter.
                if (isAdded() && getUserVisibleHint()) {
                    // Passing this makes the adapter call onFilterComplete with the match count.
                    adapter.getFilter().filter(lastConstraint, ContactsListFragment.this);
                }
            }
        }, 300);
    }

    /**
     * Can be called many times: the adapter is attached once, while the header decoration is
     * rebuilt on each call.
     */
    protected void refreshAdapterLink() {
        if (!isAdded()) {
            return;
        }

        if(contactList.getAdapter() == null) {
            contactList.setAdapter(adapter);
        }

        contactList.removeItemDecoration(decoration);
        decoration = new StickyHeaderDecoration(adapter, true);
        contactList.addItemDecoration(decoration);

        // A full refresh, because setItems may have replaced every item.
        adapter.notifyDataSetChanged();

        if (adapter.isEmpty()) {
            if (text != null) {
                text.setText("");
            }
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    //filter listener
    @Override
    public void onFilterComplete(int count) {
        // Only a filter with no matches sets the text; a non-zero count leaves it unchanged.
        if (count == 0) {
            if (text != null) {
                text.setText(R.string.empty);
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning true consumes the long click so nothing else handles it.
        return true;
    }

    @Override
    public void onCardOptionSelected(CardOptions option, final ContactWrapper contact, final int contactPosition) {
        // Only DELETE is handled; any other option does nothing here.
        switch (option) {
        case DELETE:
            ActivityHelper.showDialog(getActivity(), createDeleteCardConfirmationDialog(contact, contactPosition));
            break;
        }
    }

    private AlertDialog createDeleteCardConfirmationDialog(final ContactWrapper contact, final int contactPosition) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Cancel and "no" just dismiss; only "yes" changes data.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton(R.string.alert_button_no, null);

        dialogBuilder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    PropertiesManager.setPerformSync(getApplicationContext(), true);
                    FlurrySendEventHelper.sendCardDetailsDeleteCard(contact);
                    BcbDAO dao = BcbDAO.getInstance(getApplicationContext());
                    // A contact with a Google id is only flagged as deleted; any other contact is
                    // removed from the database.
                    if(contact.getGoogleContactId() != null) {
                        dao.setDeletedFlagForGoogleContact(contact);
                    } else {
                        dao.deleteContact(contact);
                    }
                    // The row is removed at once with an animation, then the refresh event reloads
                    // from the database; if the DAO throws, the list is untouched and the error
                    // dialog is shown.
                    adapter.removeItem(contactPosition);
                    adapter.notifyItemRemoved(contactPosition);
                    OttoBusProvider.getInstance().post(new RefreshContactsEvent());
                    getActivity().startService(SyncBusinessCardsIntentService.prepareIntentForSyncProcess(getApplicationContext()));
                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                    BcbDAO.showSQLiteErrorDialog(getActivity());
                }
            }
        });

        dialogBuilder.setMessage(R.string.confirmCardDeleteMessage);
        return dialogBuilder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (text != null) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
