/*
 * Hosts the main folder pager. It loads the folders from the DAO and builds the adapter once in
 * onCreate, then wires the pager, tabs, search view and sort dialog when the activity is created.
 * While resumed it is registered on the Otto bus and, when sync is allowed, binds to the
 * business-card sync service. The service reports back through the Callback methods, which toggle
 * the progress bar, reload the folders and post refresh events. Search text and page changes
 * become FilterContactsEvent posts, and bound and bindRequested track the binding between onResume
 * or startSync and onPause.
 */
package mobi.valdalia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.widget.BetterViewPager;
import com.evririo.android.library.widget.CardsSyncProgressBar;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.search.material.library.MaterialSearchView;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.valdalia.beacon.events.BluetoothDeniedEvent;
import mobi.valdalia.cards.creator.BackgroundSelectorActivity;
import mobi.valdalia.cardscanner.CardScannerActivity;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.SelectSyncAccountDialogFragment;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.contacts.ContactsService;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshCardsEvent;
import mobi.valdalia.otto.RefreshContactsEvent;
import mobi.valdalia.redesign.fork.GradientTabLayout;
import mobi.valdalia.redesign.widget.dialog.BaseListDialogFragment;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;

public class BcbPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        BaseListDialogFragment.ListItemCallback, SyncBusinessCardsIntentService.Callback, OnAccountSelectListener {


    public static final String SEARCH_QUERY = "searchQuery";
    /**
     * Boolean argument: when true, onActivityCreated opens the nearby page instead of my-cards.
     */
    public static final String FROM_BEACON_NOTIFICATION = "FROM_BEACON_NOTIFICATION";
    public static final int SCAN_QR_REQUEST_CODE = 53;
    BcbPagerAdapter<BcbFoldersWrapper> adapter;
    GradientTabLayout indicator;
    public BetterViewPager pager;
    private CardsSyncProgressBar progress;
    private MaterialSearchView searchView;
    /**
     * Current search text. It is null after moving to a page at or before my-cards and empty after
     * the search view closes; produceFilterContactsEvent sends null as an empty string.
     */
    private CharSequence searchQuery;

    /**
     * True from onServiceConnected until onServiceDisconnected or onPause. onResume checks it so
     * it does not start the service again while bound.
     */
    private boolean bound;
    /**
     * Set whenever bindService has been called, so onPause only unbinds a connection that was
     * requested.
     */
    private boolean bindRequested;
    /**
     * Index of the chosen sort option. It is loaded from preferences in onCreate, saved on change,
     * and preselected in the sort dialog.
     */
    private int actionBarItemPosition;
    /**
     * The host activity, set in onAttach and told when a sync starts and completes.
     */
    private NavigationSyncCallback callback;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Service instance from the latest connection; setCallback on it routes sync progress into
        // this fragment.
        SyncBusinessCardsIntentService service;

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            SyncBusinessCardsIntentService.ServiceBinder serviceBinder = (SyncBusinessCardsIntentService.ServiceBinder) binder;
            service = serviceBinder.getService();
            service.setCallback(BcbPagerFragment.this);
            bound = true;
            // A sync may already be running when the binding completes, for example one started
            // just before bindService, so the progress bar follows the service's current state.
            if (service.isSync()) {
                callback.onSyncStarted();
                showActionBarProgress();
            } else {
                hideActionBarProgress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the connection is lost, not on a normal unbind; onPause clears the
            // flags itself.
            bound = false;
        }
    };

    GradientFloatingActionMenu floatingMenu;


    @Override
    public void onAccountSelect(AccountWrapper account) {
        CardTemplateWrapper card = createCardTemplate();
        Intent intent = BackgroundSelectorActivity.prepareIntent(getActivity(), card, account.getAccountId(), false);
        startActivity(intent);
    }

    public BcbPagerFragment() {
    }

    public static BcbPagerFragment newInstance() {
        return new BcbPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes only when not nested, because nested fragments
        // cannot be retained.
        setRetainInstance(getParentFragment() == null);
        setHasOptionsMenu(true);
        // Built before any view exists, so a retained instance keeps the same adapter;
        // onActivityCreated attaches it to the pager.
        initPagerAdapter();
        actionBarItemPosition = PropertiesManager.getContactsSortPosition(getApplicationContext());
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Starts the contacts service only when contact sync is enabled in preferences.
        if (PropertiesManager.isContactsSyncEnabled(getApplicationContext())) {
            getActivity().startService(new Intent(getApplicationContext(), ContactsService.class));
        }
    }

    private void initPagerAdapter() {
        // Reads the folder list synchronously on the calling thread.
        List<BcbFoldersWrapper> items = CloudDAO.getInstance(getActivity()).selectFolders();
        // Uses the child fragment manager because the page fragments are nested inside this one.
        adapter = new BcbPagerAdapter<>(getChildFragmentManager(), items, getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bcb_pager, container, false);
        ButterKnife.bind(this, view);

        // The search view and floating menu belong to the activity layout, so they are looked up
        // on the activity and not in this fragment's view.
        searchView = (MaterialSearchView) ButterKnife.findById(getActivity(), R.id.search_view);
        floatingMenu = (GradientFloatingActionMenu) ButterKnife.findById(getActivity(), R.id.floatingMenu);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progress = (CardsSyncProgressBar) findViewById(R.id.progress_bar);
        pager = (BetterViewPager) findViewById(R.id.pager);
        indicator = (GradientTabLayout) findViewById(R.id.indicator);

        pager.setAdapter(adapter);
        pager.setPageMargin(16);
        indicator.setupWithViewPager(pager);
        pager.addOnPageChangeListener(this);
        // Opens on my-cards first (page 2 or 0); a beacon-notification argument then overrides
        // that with the nearby page.
        pager.setCurrentItem(adapter.myCardsPosition);
        if (getArguments() != null && getArguments().getBoolean(FROM_BEACON_NOTIFICATION, false)) {
            pager.setCurrentItem(adapter.getNearbyFolderPosition());
        }
        // With the landscape resource flag set, tabs are hidden and swiping is off, so pages
        // change only from code.
        if (getResources().getBoolean(R.bool.landscape)) {
            indicator.setVisibility(View.GONE);
            pager.setSwipeable(false);
        } else {
            indicator.setVisibility(View.VISIBLE);
            pager.setSwipeable(true);
        }

        // Rebuilds the menu now that pager exists, because onCreateOptionsMenu adds nothing while
        // pager is null.
        getActivity().invalidateOptionsMenu();
        BcbApplication.AppRunType appRunType = BcbApplication.getApplication().getAppRunType();
        boolean isFirstOrUpdate = (appRunType == BcbApplication.AppRunType.FIRST || appRunType == BcbApplication.AppRunType.AFTER_UPDATE);
        Context context = getApplicationContext();
        // Assets are copied on first run, after an update, or when the target dirs are missing
        if (!isFirstOrUpdate && BcbApplication.hasNewBackgroundsDir(context) && BcbApplication.hasNewTemplatesDir(context)) {
            // Example: a normal launch with both directories present returns here, while a first
            // run, or a launch with the templates directory missing, goes on to the copy.
            return;
        }
        Logger.i("copy assets after update");
        // The serial executor runs tasks one at a time, so repeated creations cannot copy the same
        // directories at once.
        new CopyAssetsTask(getActivity().getAssets(), context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // The search item may be missing from the inflated menu; then the search view is not tied
        // to a menu item, but its listeners are still set.
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            searchView.setMenuItem(searchItem);
        }
        // These listeners are set again on every call to onPrepareOptionsMenu.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit does nothing extra, because filtering already follows each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A null change keeps the previous query. An empty change or closing the search
                // view resets it to empty.
                if (newText != null) {
                    searchQuery = newText;
                }
                // Posts even for a null change, so subscribers get the last query again as a
                // string.
                OttoBusProvider.getInstance().post(produceFilterContactsEvent());
                return true;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // While searching, swiping is off and the tabs, progress bar and floating menu are
                // hidden, so the filter applies to the page that was open.
                pager.setSwipeable(false);
                progress.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                floatingMenu.hideMenuButton(true);
            }

            @Override
            public void onSearchViewClosed() {
                boolean landscape = getResources().getBoolean(R.bool.landscape);
                pager.setSwipeable(!landscape);
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                progress.setVisibility(View.INVISIBLE);
                indicator.setVisibility(landscape ? View.GONE : View.VISIBLE);
                floatingMenu.showMenuButton(true);
                // Clearing the query and posting returns the contact lists to unfiltered.
                searchQuery = "";
                OttoBusProvider.getInstance().post(produceFilterContactsEvent());
            }

        });

        MenuItem sortBy = menu.findItem(R.id.menu_sort);
        if (sortBy != null) {
            // The click is handled here because onOptionsItemSelected only passes to the
            // superclass.
            sortBy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showSortDialog();
                    return true;
                }
            });
        }
    }

    private void showSortDialog() {
        // Offers every sort value in enum order with the current choice preselected; the chosen
        // index is handled by onItemSelected, the list-item callback.
        ArrayList<ContactWrapper.ContactsSort> sorts = new ArrayList<>();
        sorts.addAll(Arrays.asList(ContactWrapper.ContactsSort.values()));
        ContactsSortDialogFragment dialog = ContactsSortDialogFragment.newInstance(sorts, actionBarItemPosition);
        ActivityHelper.showFragmentDialog(dialog, getChildFragmentManager());
    }

    @Override
    public void onResume() {
        // Registered before super.onResume and unregistered in onPause. While registered, Otto
        // uses produceFilterContactsEvent to give each FilterContactsEvent subscriber the current
        // query.
        OttoBusProvider.getInstance().register(this);
        Context context = getApplicationContext();
        Logger.d("BcbPagerFragment onResume");
        // Sync binding happens when a subscription is active or the user is not logged in; a
        // logged-in user without a subscription gets no binding and no progress updates here.
        if (PropertiesManager.isSubscriptionActive(context) || !PropertiesManager.isLoggedIn(getApplicationContext())) {
            Intent serviceIntent = SyncBusinessCardsIntentService.prepareIntentForSyncProcess(context);
            // The one-shot preference flag is cleared first, so one request causes one explicit
            // start, and the start is skipped while already bound. The bind below happens either
            // way, and BIND_AUTO_CREATE creates the service if it is not running.
            if (PropertiesManager.shouldPerformSync(context)) {
                PropertiesManager.setPerformSync(context, false);
                if (!bound) {
                    Logger.i("START SERVICE CALL");
                    getActivity().startService(serviceIntent);
                }
            }
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }

        // Another one-shot flag: after a logout the folders are reloaded once and the flag is
        // cleared.
        if (PropertiesManager.shouldRefreshFoldersByLogout(getApplicationContext())) {
            PropertiesManager.setRefreshFoldersByLogout(getApplicationContext(), false);
            refreshFolders();
        }
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so later callback calls can never reach a host without the
        // interface.
        if (!(context instanceof NavigationSyncCallback)) {
            throw new ClassCastException(context.toString() + " must implement NavigationSyncCallback");
        }
        callback = (NavigationSyncCallback) context;
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.getInstance().unregister(this);
        if (bindRequested) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered. That is caught here, and the flags are cleared either way.
            try {
                getActivity().unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared here because onServiceDisconnected is not called when unbinding normally.
            bound = false;
            bindRequested = false;
        }
    }

    @Override
    public void onItemSelected(int itemPosition) {
        // Choosing the current option again does nothing. A new choice is saved, sent to analytics
        // and triggers a contacts refresh.
        if (itemPosition != actionBarItemPosition) {
            actionBarItemPosition = itemPosition;
            PropertiesManager.setContactsSortPosition(getApplicationContext(), actionBarItemPosition);
            FlurrySendEventHelper.sendCardsListSortClick(actionBarItemPosition);
            OttoBusProvider.getInstance().post(new RefreshContactsEvent());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu depends on the current page. Example with BLE (my-cards at 2): pages 0 and 1
        // get the empty menu, page 2 the cards menu and later pages the contacts menu. Without
        // BLE, my-cards is 0, so page 0 gets the cards menu and every other page the contacts
        // menu.
        if (pager != null) {
            if (pager.getCurrentItem() < adapter.myCardsPosition && BTNFCUtils.isBtLeAvailable(getActivity())) {
                inflater.inflate(R.menu.empty, menu);
            } else if (pager.getCurrentItem() == adapter.myCardsPosition) {
                inflater.inflate(R.menu.fragment_cards_list, menu);
            } else {
                inflater.inflate(R.menu.fragment_contacts_list, menu);
            }
        }
    }

    private void startScanCardActivity() {
        startActivity(CardScannerActivity.prepareIntent(getApplicationContext()));
    }

    @Produce
    public FilterContactsEvent produceFilterContactsEvent() {
        Logger.i("PRODUCE REAL  " + searchQuery);
        return new FilterContactsEvent(searchQuery != null ? searchQuery : "");
    }

    @Subscribe
    public void onBluetoothDenied(BluetoothDeniedEvent ev) {
        // Jumps to page 2, which is my-cards when BLE is available. pager is already set, because
        // the bus is registered only from onResume.
        pager.setCurrentItem(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike onResume, this starts the service whatever the bound state and preferences are, then
     * binds; bindRequested lets onPause unbind.
     */
    public void startSync() {
        Intent serviceIntent = SyncBusinessCardsIntentService.prepareIntentForSyncProcess(getApplicationContext());
        callback.onSyncStarted();
        getActivity().startService(serviceIntent);
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
        FlurrySendEventHelper.sendCardListSyncClick();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The menu is rebuilt on each page change because its content depends on the page.
        getActivity().invalidateOptionsMenu();
        // Moving to my-cards or any page before it drops the query and posts an empty filter, so
        // contact lists are unfiltered when shown again.
        if (position <= adapter.myCardsPosition) {
            searchQuery = null;
            Logger.i("filter by position == 0");
            OttoBusProvider.getInstance().post(produceFilterContactsEvent());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onSyncServiceStartAsync() {
        // isAdded guards against a detached fragment whose getActivity would be null, and
        // runOnUiThread moves the view work to the main thread.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showActionBarProgress();
                }
            });
        }
    }

    private void showActionBarProgress() {
        // progress stays null until onActivityCreated, so earlier calls do nothing.
        if (progress != null) {
            Logger.i("showActionBarProgress");
            progress.show();
        }
    }

    @Override
    public void onRemoteAddedOrUpdatedBusinessCardSyncStartAsync(int syncedCount, int totalCount, BusinessCardWrapper businessCard) {

    }

    @Override
    public void onRemoteAddedOrUpdatedBusinessCardSyncEndAsync(int syncedCount, int totalCount, BusinessCardWrapper businessCard) {

    }

    @Override
    public void onLocalBusinessCardSyncStartAsync(int syncedCount, int totalCount, ContactWrapper contact) {

    }

    @Override
    public void onLocalBusinessCardSyncEndAsync(int syncedCount, int totalCount, ContactWrapper contact) {

    }

    @Override
    public void onSyncServiceEndAsync() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideActionBarProgress();
                    refreshFolders();
                    OttoBusProvider.getInstance().post(new RefreshCardsEvent());
                    OttoBusProvider.getInstance().post(new RefreshContactsEvent());
                }
            });
        }
        // Outside the isAdded check, so the host is told of completion even when the fragment is
        // not added; callback keeps the activity from the last onAttach.
        callback.onSyncCompleted();
    }

    private void refreshFolders() {
        List<BcbFoldersWrapper> newFolders = CloudDAO.getInstance(getActivity()).selectFolders();
        // Swaps in the fresh folder list and notifies, so tabs and pages rebuild from it;
        // myCardsPosition is left as it was.
        adapter.setItems(newFolders);
        adapter.notifyDataSetChanged();
    }

    private void hideActionBarProgress() {
        if (progress != null) {
            Logger.i("hideActionBarProgress");
            progress.hide();
        }
    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface NavigationSyncCallback {
        void onSyncStarted();

        void onSyncCompleted();
    }

    public boolean isNearbyPosition() {
        // True when the first page is current, which is the nearby page only when the folder list
        // puts it first.
        return pager.getCurrentItem() == 0;
    }

    public void startCreatingCardProcess() {
        // Logged-in users first pick a sync account, and onAccountSelect continues from there.
        // Others go straight to background selection with the default template and no account.
        if (PropertiesManager.isLoggedIn(getApplicationContext())) {
            SelectSyncAccountDialogFragment dialog = SelectSyncAccountDialogFragment.newInstance(0, true, false);
            ActivityHelper.showFragmentDialog(dialog, getChildFragmentManager());
        } else {
            CardTemplateWrapper card = createCardTemplate();
            Intent intent = BackgroundSelectorActivity.prepareIntent(getActivity(), card, false);
            startActivity(intent);
        }
    }

    private CardTemplateWrapper createCardTemplate() {
        // Both creation paths use this same fixed template: id 1, with files under the bundled
        // templates assets.
        CardTemplateWrapper card = new CardTemplateWrapper();
        card.setArchiveUrl("templates/red/redtemp2.bct");
        card.setBitmapUrl("templates/red/redtemp2.jpg");
        card.setName("Template R");
        card.setTemplateId(1L);
        card.setType("company");
        return card;
    }

    /**
     * Static, so it holds no reference to the fragment, only the AssetManager and context passed
     * in.
     */
    private static class CopyAssetsTask extends AsyncTask<Void, Void, Void> {
        private final AssetManager assetsManager;
        private Context context;

        public CopyAssetsTask(AssetManager assetsManager, Context context) {
            this.assetsManager = assetsManager;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Copies the templates tree and then the backgrounds tree. Any exception ends the
            // copying silently, and the next onActivityCreated decides again from the run type and
            // the directory checks.
            try {
                BcbApplication.copyFileOrDir("templates", assetsManager, context);
                BcbApplication.copyFileOrDir("redesign_backgrounds", assetsManager, context);
            } catch (Exception ignore) {
            }
            return null;
        }
    }
}
