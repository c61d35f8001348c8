/*
 * Hosts the main swipeable pager of folders, built from the locally stored folder list, and ties
 * it to the card sync service, the search box, the sort dialog and the rotation sensor. onCreate
 * builds the adapter and picks the starting page. onResume registers on the Otto bus and binds to
 * the sync service, starting it too when a sync is pending; onPause undoes both. The service
 * reports from its own thread, so its start and end callbacks hop to the UI thread to toggle the
 * progress bar, reload folders and post refresh events. The search query lives in one field and
 * reaches the list fragments as a FilterContactsEvent, both when posted and through the @Produce
 * method.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.view.TypeFaceTabLayout;
import com.evririo.android.library.widget.BetterViewPager;
import com.evririo.android.library.widget.CardsSyncProgressBar;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.search.material.library.MaterialSearchView;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.valdalia.beacon.events.BluetoothDeniedEvent;
import mobi.valdalia.cards.CardsListFragment;
import mobi.valdalia.cards.CoverFlowActivity;
import mobi.valdalia.cards.creator.BackgroundSelectorActivity;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.SelectSyncAccountDialogFragment;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.contacts.ContactsListFragment;
import mobi.valdalia.contacts.ContactsService;
import mobi.valdalia.contacts.ImportedContactsListFragment;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshCardsEvent;
import mobi.valdalia.otto.RefreshContactsEvent;
import mobi.valdalia.redesign.widget.dialog.BaseListDialogFragment;

public class PagerActivity extends NavigationActivity implements ViewPager.OnPageChangeListener,
        BaseListDialogFragment.ListItemCallback, SyncBusinessCardsIntentService.Callback,
        RotationDetector.RotationDetectedListener, OnAccountSelectListener {

    @BindView(R.id.empty)
    LinearLayout empty;

    @BindView(R.id.indicator)
    TypeFaceTabLayout indicator;

    @BindView(R.id.progress_bar)
    CardsSyncProgressBar progressBar;

    @BindView(R.id.pager)
    BetterViewPager pager;

    /**
     * Built in onCreate from the folder list. Its myCardsPosition and nearby folder position
     * decide the menu, the page filtering and where incoming intents land.
     */
    BcbPagerAdapter<BcbFoldersWrapper> adapter;

    /**
     * True only between onServiceConnected and either onPause or a disconnect. onResume checks it
     * so the service is not started again while already bound.
     */
    private boolean bound;

    /**
     * Set when bindService is requested, so onPause unbinds even before the connection arrives.
     */
    private boolean bindRequested;

    /**
     * True while the sync progress bar is meant to be shown.
     */
    private boolean syncProgressShown;

    /**
     * Index of the chosen contacts sort, loaded from preferences in onCreate. It is also passed to
     * the sort dialog as the preselected entry.
     */
    private int actionBarItemPosition;

    /**
     * Enabled in onResume and disabled in onPause, so rotation callbacks arrive only while the
     * activity is in the foreground.
     */
    private RotationDetector detector;

    /**
     * Weak references keep destroyed fragments collectable. Entries are never removed, so cleared
     * references stay in the list and getActiveFragments skips them.
     */
    List<WeakReference<Fragment>> fragList = new ArrayList<>();

    /**
     * Null means no filter; produceFilterContactsEvent sends null as an empty string.
     */
    private CharSequence searchQuery;

    public static Intent prepareIntent(Context context) {
        return new Intent(context, PagerActivity.class);
    }

    /**
     * The extra makes both onCreate and onNewIntent open the nearby folder page instead of My
     * Cards.
     */
    public static Intent prepareIntentFromBeaconNotification(Context context) {
        Intent intent = new Intent(context, PagerActivity.class);
        intent.putExtra("FROM_BEACON_NOTIFICATION", true);
        return intent;
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.activity_pager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills empty, indicator, progressBar and pager from the layout; the lines below use pager
        // and indicator, so this must stay ahead of them.
        ButterKnife.bind(this);

        actionBarItemPosition = PropertiesManager.getContactsSortPosition(getApplicationContext());

        // lock to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Folders are read synchronously on the UI thread. refreshFolders re-runs the same query
        // after a sync or a logout.
        List<BcbFoldersWrapper> items = CloudDAO.getInstance(getActivity()).selectFolders();
        adapter = new BcbPagerAdapter<>(getSupportFragmentManager(), items, getApplicationContext());

        if (PropertiesManager.isContactsSyncEnabled(getApplicationContext())) {
            startService(new Intent(getApplicationContext(), ContactsService.class));
        }

        pager.setAdapter(adapter);
        // setPageMargin takes pixels, so the gap between pages is 16 px whatever the screen
        // density.
        pager.setPageMargin(16);
        // The tab layout reads its tabs from the pager's adapter, so the adapter must already be
        // set here.
        indicator.setupWithViewPager(pager);
        pager.addOnPageChangeListener(this);
        // Opens on the My Cards page rather than page 0, or on the nearby page from the beacon notification.
        pager.setCurrentItem(getIntent().getBooleanExtra("FROM_BEACON_NOTIFICATION", false) ? adapter.getNearbyFolderPosition() : adapter.myCardsPosition);

        BcbApplication.AppRunType appRunType = BcbApplication.getApplication().getAppRunType();
        // Assets are copied on a first run, after an update, or whenever either the backgrounds or
        // the templates directory is missing. For example, a routine launch that finds no
        // templates directory still copies.
        boolean afterUpdate = appRunType == BcbApplication.AppRunType.FIRST || appRunType == BcbApplication.AppRunType.AFTER_UPDATE;
        Context context = getApplicationContext();
        if (afterUpdate || !BcbApplication.hasNewBackgroundsDir(context) || !BcbApplication.hasNewTemplatesDir(context)) {
            Logger.i("copy assets after update");
            // The serial executor runs the copy off the UI thread, one task at a time, in order
            // with other serially queued AsyncTasks. The application context is passed so the task
            // keeps no reference to this activity.
            new CopyAssetsTask(getActivity().getAssets(), context)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        detector = new RotationDetector(this, this);
    }

    /**
     * Handles intents delivered to the running instance. Each extra is checked on its own, so an
     * intent carrying both card_created and FROM_BEACON_NOTIFICATION ends on the nearby page,
     * because the beacon check runs last.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean importCompleted = intent.getBooleanExtra("import_completed", false);
        Logger.i("On new Intent -- import completed " + importCompleted);
        if (importCompleted && adapter != null) {
            // The imported contacts list could be any live attached fragment, so every one is
            // checked and told to pick up the newly imported items.
            List<Fragment> frags = getActiveFragments();
            for (Fragment f : frags) {
                if (null != f && f instanceof ImportedContactsListFragment) {
                    // A failure in one fragment is printed and the loop goes on to the rest.
                    try {
                        ((ImportedContactsListFragment) f).notifyNewItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        boolean fromWysiwyg = intent.getBooleanExtra("card_created", false);
        Logger.i("On new Intent -- card created (from WYSIWYG) " + fromWysiwyg);
        if (fromWysiwyg && adapter != null) {
            int myCardsPosition = adapter.myCardsPosition;
            pager.setCurrentItem(myCardsPosition);
        }
        boolean fromBeaconNotification = intent.getBooleanExtra("FROM_BEACON_NOTIFICATION", false);
        Logger.i("On new Intent -- from beacon notification " + fromBeaconNotification);
        if (fromBeaconNotification && adapter != null) {
            int nearbyFolderPosition = adapter.getNearbyFolderPosition();
            pager.setCurrentItem(nearbyFolderPosition);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every attached fragment is recorded, dialogs included, so the list grows for the life of
        // the activity.
        fragList.add(new WeakReference<>(fragment));
        Logger.w("ON ATTACH FRAGMENT: " + fragment.getClass().getName());
    }

    /**
     * Returns a new list of the fragments still reachable, so callers may change it freely.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for(WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if(f != null) {
                ret.add(f);
            }
        }
        return ret;
    }

    @Override protected void onResume() {
        // Registering also makes Otto call produceFilterContactsEvent for any FilterContactsEvent
        // subscriber already on the bus, so those lists get the current filter at once.
        OttoBusProvider.getInstance().register(this);

        Context context = getApplicationContext();
        Logger.d("BcbPagerFragment onResume");
        // Sync service work happens only when a subscription is active or the user is logged out.
        // The stored perform-sync flag is cleared before the start, so one request starts the
        // service only once. Binding happens on every such resume, and bindRequested records it
        // for onPause.
        if (PropertiesManager.isSubscriptionActive(context) || !PropertiesManager.isLoggedIn(getApplicationContext())) {
            Intent serviceIntent = SyncBusinessCardsIntentService.prepareIntentForSyncProcess(context);
            if (PropertiesManager.shouldPerformSync(context)) {
                PropertiesManager.setPerformSync(context, false);
                if (!bound) {
                    Logger.i("START SERVICE CALL");
                    getActivity().startService(serviceIntent);
                }
            }
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }
        // refresh folders once after a logout
        if (PropertiesManager.shouldRefreshFoldersByLogout(getApplicationContext())) {
            PropertiesManager.setRefreshFoldersByLogout(getApplicationContext(), false);
            refreshFolders();
        }
        super.onResume();
        detector.enable();
    }

    @Override protected void onPause() {
        super.onPause();
        detector.disable();
        OttoBusProvider.getInstance().unregister(this);
        // An exception from unbindService is printed and both flags are still cleared, so the next
        // onResume starts from an unbound state.
        if (bindRequested){
            try{
                getActivity().unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bound = false;
            bindRequested = false;
        }
    }

    /**
     * On connect it registers this activity for the service's sync callbacks and sets the progress
     * bar to match whether a sync is already running.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        SyncBusinessCardsIntentService service;

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            SyncBusinessCardsIntentService.ServiceBinder serviceBinder = (SyncBusinessCardsIntentService.ServiceBinder) binder;
            service = serviceBinder.getService();
            service.setCallback(PagerActivity.this);
            bound = true;
            // Covers a sync that is already running when the connection arrives, so the progress
            // bar shows it instead of staying hidden.
            if (service.isSync()) {
                onSyncStarted();
                showActionBarProgress();
            } else {
                hideActionBarProgress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };

    /**
     * Inflates the options menu matching the currently selected page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // With no bound pager there is no page to match, so no menu is shown.
        if (pager == null) {
            return false;
        }
        // Pages before My Cards get an empty menu only when Bluetooth LE is available; without it
        // they fall through to the contacts menu. Example with myCardsPosition 1: on a device
        // without BLE, page 0 gets the contacts menu, page 1 the cards menu and page 2 the
        // contacts menu.
        if (pager.getCurrentItem() < adapter.myCardsPosition && BTNFCUtils.isBtLeAvailable(getActivity())) {
            inflater.inflate(R.menu.empty, menu);
        } else if ( pager.getCurrentItem() == adapter.myCardsPosition) {
            inflater.inflate(R.menu.fragment_cards_list, menu);
        } else{
            inflater.inflate(R.menu.fragment_contacts_list, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu, so the search listeners below are replaced on
        // every page change. searchView and floatingMenu are inherited fields.
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Only menus that contain a search item attach it to the search view.
        if (searchItem != null) {
            searchView.setMenuItem(searchItem);
        }

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A null change keeps the previous query. Clearing the text or closing the search
                // view resets it to "".
                if(newText != null) {
                    searchQuery = newText;
                }
                // Every text change posts a fresh filter, so subscribed lists re-filter on each
                // keystroke.
                OttoBusProvider.getInstance().post(produceFilterContactsEvent());
                return true;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // While the search view is open, swiping is turned off and the tabs, progress bar
                // and menu button are hidden. onSearchViewClosed restores them.
                pager.setSwipeable(false);
                indicator.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                floatingMenu.hideMenuButton(true);
            }

            @Override
            public void onSearchViewClosed() {
                pager.setSwipeable(true);
                indicator.setVisibility(View.VISIBLE);
                // syncProgressShown keeps track of sync changes made while the bar was hidden, so
                // the bar comes back only if a sync is still marked as running. Otherwise
                // INVISIBLE keeps its layout space.
                progressBar.setVisibility(syncProgressShown ? View.VISIBLE : View.INVISIBLE);
                floatingMenu.showMenuButton(true);
                searchQuery = "";
                OttoBusProvider.getInstance().post(produceFilterContactsEvent());
            }
        });

        MenuItem sortBy = menu.findItem(R.id.menu_sort);
        if (sortBy != null) {
            sortBy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showSortDialog();
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Pages after My Cards keep the current query. Selecting My Cards or any page before it clears
     * the query and posts an empty filter. For example, with myCardsPosition 1, selecting page 2
     * returns early and selecting page 0 clears.
     */
    @Override
    public void onPageSelected(int position) {
        // ensure correct Cards-Options menu each time changed
        invalidateOptionsMenu();
        if(position > adapter.myCardsPosition) {
            return;
        }
        searchQuery = null;
        Logger.i("filter by position == 0");
        OttoBusProvider.getInstance().post(produceFilterContactsEvent());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // User chose a sort option
    @Override
    public void onItemSelected(int itemPosition) {
        // Re-selecting the current sort does nothing. A new sort is saved, reported to analytics
        // and broadcast so the contact lists reload.
        if (itemPosition != actionBarItemPosition) {
            actionBarItemPosition = itemPosition;
            PropertiesManager.setContactsSortPosition(getApplicationContext(), actionBarItemPosition);
            FlurrySendEventHelper.sendCardsListSortClick(actionBarItemPosition);
            OttoBusProvider.getInstance().post(new RefreshContactsEvent());
        }
    }

    @Produce
    public FilterContactsEvent produceFilterContactsEvent() {
        Logger.i("PRODUCE REAL  " + searchQuery);
        return new FilterContactsEvent(searchQuery != null ? searchQuery : "");
    }

    @Subscribe
    public void onBluetoothDenied(BluetoothDeniedEvent ev) {
        // Page 2 is chosen by a fixed index, not through the adapter's positions.
        pager.setCurrentItem(2);
    }

    private void showSortDialog() {
        // The dialog lists every sort value in declaration order and marks the saved one, so
        // actionBarItemPosition is used as an index into ContactsSort.values().
        ArrayList<ContactWrapper.ContactsSort> sorts = new ArrayList<>();
        sorts.addAll(Arrays.asList(ContactWrapper.ContactsSort.values()));
        ContactsSortDialogFragment f = ContactsSortDialogFragment.newInstance(sorts, actionBarItemPosition);
        ActivityHelper.showFragmentDialog(f, getSupportFragmentManager());
    }

    /**
     * A manual sync shows progress at once through onSyncStarted, then starts the service and
     * binds to it. Because the service is started as well as bound, the sync keeps running after
     * onPause unbinds.
     */
    @Override
    protected void startSync() {
        Intent serviceIntent = SyncBusinessCardsIntentService.prepareIntentForSyncProcess(getApplicationContext());
        onSyncStarted();
        getActivity().startService(serviceIntent);
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
        FlurrySendEventHelper.sendCardListSyncClick();
    }

    @Override
    public void onSyncServiceStartAsync() {
        // The service may call this from its worker thread, so the view change is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showActionBarProgress();
            }
        });
    }

    /**
     * Per-card progress is not shown here, so the four per-card callbacks are left empty.
     */
    @Override
    public void onRemoteAddedOrUpdatedBusinessCardSyncStartAsync(int syncedCount, int totalCount, final BusinessCardWrapper card) {}

    @Override
    public void onRemoteAddedOrUpdatedBusinessCardSyncEndAsync(int syncedCount, int totalCount, final BusinessCardWrapper lastSyncedCard) {}

    @Override
    public void onLocalBusinessCardSyncStartAsync(int syncedCount, int totalCount, final ContactWrapper contact) {}

    @Override
    public void onLocalBusinessCardSyncEndAsync(int syncedCount, int totalCount, final ContactWrapper contact) {}

    @Override
    public void onSyncServiceEndAsync() {
        // After a sync, the folders are reloaded and the card and contact lists are told to
        // refresh, all on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideActionBarProgress();
                refreshFolders();
                OttoBusProvider.getInstance().post(new RefreshCardsEvent());
                OttoBusProvider.getInstance().post(new RefreshContactsEvent());
            }
        });
        // This runs directly on the calling thread, so it can run before the posted UI work.
        onSyncCompleted();
    }

    private void refreshFolders() {
        // Replaces the adapter's folders with a fresh query. Any exception is swallowed and the
        // old folders stay.
        try {
            List<BcbFoldersWrapper> newFolders = CloudDAO.getInstance(getActivity()).selectFolders();
            adapter.setItems(newFolders);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    private void showActionBarProgress() {
        // The flag is set even when the bar is not bound, so onSearchViewClosed can restore the
        // right visibility later.
        syncProgressShown = true;
        if (progressBar != null) {
            Logger.i("showActionBarProgress");
            progressBar.show();
        }
    }

    private void hideActionBarProgress() {
        syncProgressShown = false;
        if (progressBar != null) {
            Logger.i("hideActionBarProgress");
            progressBar.hide();
        }
    }

    public boolean isNearbyPosition() {
        return pager.getCurrentItem() == adapter.getNearbyFolderPosition();
    }

    /**
     * Turning the phone away from upright shows the cards of the page on screen in the cover flow.
     */
    @Override
    public void onRotationDetected(int orientation, int sensor) {
        if (orientation == RotationDetector.RotationValue.ROTATION_0) {
            return;
        }
        // Asks the adapter for the current page's fragment. Only the three list fragment types
        // yield cards; any other page gives null and nothing starts.
        Object page = adapter.instantiateItem(pager, pager.getCurrentItem());
        List<ContactWrapper> cards = page instanceof CardsListFragment ? ((CardsListFragment) page).getContactsList()
                : page instanceof ContactsListFragment ? ((ContactsListFragment) page).getContactsList()
                : page instanceof ImportedContactsListFragment ? ((ImportedContactsListFragment) page).getContactsList() : null;
        if (cards != null && !cards.isEmpty()) {
            // A copy of the list is passed to the cover flow, and an empty list starts nothing.
            startActivity(CoverFlowActivity.prepareIntent(this, new ArrayList<>(cards)));
        }
    }

    @Override
    protected void startCreatingCardProcess() {
        // Logged-in users pick a sync account first; otherwise a new card template goes straight
        // to background selection. When creation is not allowed, the buy dialog is shown and the
        // activity stays open.
        if (canCreateCard()) {
            if (PropertiesManager.isLoggedIn(getApplicationContext())) {
                SelectSyncAccountDialogFragment f =
                        SelectSyncAccountDialogFragment.newInstance(0, true, false);
                ActivityHelper.showFragmentDialog(f, getSupportFragmentManager());
            } else {
                // *** Go to BackgroundSelectorActivity for this card.
                final CardTemplateWrapper card = createCardTemplate();
                // Start new card creation process.
                final Intent intent = BackgroundSelectorActivity.prepareIntent(getActivity(), card, false);
                startActivity(intent);
            }
        } else {
            PaymentHelper.showBuyPaidVersionDialog(
                    R.string.free_version_only_one_card_message,
                    false, // do not finish the activity
                    getSupportFragmentManager());
        }
    }

    /**
     * Creation is allowed when no contacts are stored yet or the paid version is active. A
     * database error shows an error dialog and leaves the list empty, which counts as no contacts
     * and so allows creation. For example, a free user with one stored contact gets false.
     */
    private boolean canCreateCard() {
        boolean result = false;
        List<ContactWrapper> items = new ArrayList<>();
        try {
            BcbDAO contactsDao = BcbDAO.getInstance(getApplicationContext());
            items = contactsDao.getContacts(true, null, null);
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            BcbDAO.showSQLiteErrorDialog(getActivity());
        }
        boolean hasContacts = !(items == null || items.isEmpty());
        boolean paidVersion = PaymentHelper.isPaidVersion(getApplicationContext());
        result = !hasContacts || paidVersion;
        return result;
    }

    /**
     * Static, so the task holds no reference to the activity. It copies the templates and then the
     * redesign_backgrounds asset trees; both copies share one try, so a failure on templates skips
     * the backgrounds copy.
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
            try {
                BcbApplication.copyFileOrDir("templates", assetsManager, context);
                BcbApplication.copyFileOrDir("redesign_backgrounds", assetsManager, context);
            } catch (final java.lang.Exception ignored) {
            }
            return null;
        }
    }
}
