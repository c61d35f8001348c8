/*
 * Shows the business cards linked to nearby beacons in a pull-to-refresh list. After the user has
 * seen an info dialog, the fragment registers with the shared BeaconsDiscover scanner. Each
 * ranging result is turned into MajorMinor pairs on the UI thread, saved to the database, and
 * merged into majorMinorList, where each entry is flagged visible or hidden according to the
 * latest scan. Only pairs not seen before are sent to the cloud in a GetBeaconCardsTask, whose
 * success adds the returned cards to the adapter, while a swipe refresh resends every known pair
 * and replaces the adapter contents. The fragment subscribes to the event bus in onResume, and in
 * onPause it unsubscribes and stops its ranging.
 */
package mobi.valdalia.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardListTypeParam;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.NetworkHelper;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BeaconDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.beacon.events.BeaconExitedRegionEvent;
import mobi.valdalia.beacon.events.BluetoothEnabledEvent;
import mobi.valdalia.beacon.exception.BluetoothDisabledException;
import mobi.valdalia.beacon.exception.BluetoothNotPresentException;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.otto.OttoBusProvider;

public class BeaconListFragment extends BeaconFragment
        implements BeaconManager.RangingListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Has no adapter until ensureListAdapter attaches one, so it shows nothing before the first
     * successful card fetch.
     */
    private ListView stickyListView;
    private BeaconListAdapter adapter;
    /**
     * Every beacon pair seen since the list was created, each flagged visible only if the latest
     * scan contained it. Entries are only ever added, so this list also decides which pairs are
     * new and need a cloud lookup.
     */
    private List<MajorMinor> majorMinorList;
    /**
     * Shows the connection error when a scan finds beacons but no network is available.
     */
    private TextView empty;
    /**
     * Shown only while the first lookup runs, and hidden when any task finishes.
     */
    private ProgressBar progress;
    private SwipeRefreshLayout refreshLayout;
    private BeaconDAO beaconDAO;

    /**
     * The arguments carry no values, because createArguments returns an empty bundle.
     */
    public static BeaconListFragment newInstance() {
        final Bundle args = createArguments();

        final BeaconListFragment fragment = new BeaconListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every scanned pair is persisted through this DAO before the network lookup.
        beaconDAO = BeaconDAO.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_beacons_list, container, false);
        stickyListView = (ListView) view.findViewById(R.id.stickyHeadersList);
        empty = (TextView) view.findViewById(R.id.empty);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        return view;
    }

    /**
     * Delivered through the event bus only between onResume and onPause. Marks every known pair
     * hidden and passes the flags to the adapter. The pairs stay in the list, so when they are
     * seen again no new cloud lookup is made.
     */
    @Subscribe
    public void onBeaconExitedRegion(BeaconExitedRegionEvent event) {
        Logger.w("BeaconsService clear majorMinorList list and adapter");

        if (isAdded()) {
            for (MajorMinor majorMinor : majorMinorList) {
                majorMinor.setVisible(false);
            }
            if (adapter != null) {
                adapter.refreshVisibility(majorMinorList);
            }
        }
    }

    public static Bundle createArguments() {
        final Bundle args = new Bundle();

        return args;
    }

    /**
     * Registers on the bus first, so exit and Bluetooth-enabled events reach this fragment.
     * Scanning starts here only when this page is visible and the hosting PagerActivity reports
     * the nearby position; the cast requires that host.
     */
    @Override
    public void onResume() {
        super.onResume();

        OttoBusProvider.getInstance().register(this);
        Logger.e("onResume");

        if (getUserVisibleHint() && ((PagerActivity) getActivity()).isNearbyPosition()) {
            showInfoDialog();
        }

    }

    /**
     * Scanning is gated on the info dialog. The first time, only pressing OK stores the shown flag
     * and starts Bluetooth; on later calls the dialog is skipped and initBluetooth runs at once.
     */
    private void showInfoDialog() {
        if (PropertiesManager.nearbyDialogInfoShowed(getContext())) {
            initBluetooth();
        } else {

            if (isAdded()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.folder_predefined_nearby_cards_name)
                        .setMessage(R.string.folder_predefined_nearby_description)
                        .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                PropertiesManager.setNearbyDialogInfoShowed(getContext(), true);
                                initBluetooth();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * BeaconsDiscover.connect throws before this fragment is registered as a listener. When
     * Bluetooth is off, the system enable request is started from the activity with request code
     * 108, and a later BluetoothEnabledEvent retries through onBluetoothEnabled. When Bluetooth is
     * absent, only a toast is shown.
     */
    private void initBluetooth() {
        try {
            BeaconsDiscover.getInstance(getApplicationContext()).connect(this);
        } catch (BluetoothDisabledException e) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enableBtIntent, 108);
        } catch (BluetoothNotPresentException e) {
            Toast.makeText(getActivity(), "Device does not have Bluetooth Low Energy", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The isAdded check skips calls that arrive before the fragment is attached, when there is
        // no context for the dialog.
        if (isVisibleToUser && isAdded()) {
            showInfoDialog();
        }
    }

    /**
     * Removing this listener makes BeaconsDiscover stop ranging only if no other listener is still
     * registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.getInstance().unregister(this);
        Logger.e("onPause");
        BeaconsDiscover.getInstance(getApplicationContext()).stopRanging(this);
    }

    /**
     * Runs again after every view re-creation, so the list and adapter are created only when null,
     * and the new ListView is given the retained adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sends an analytics event for the nearby card list each time the activity is created.
        FlurrySendEventHelper.sendCardsListScreenEvent(CardListTypeParam.Value.NEARBY);

        if (majorMinorList == null)
            majorMinorList = new ArrayList<>();

        // Kept across view re-creation; starts empty and is attached to the ListView on the first
        // successful fetch, or at once when it already holds cards.
        if (adapter == null)
            adapter = new BeaconListAdapter(getActivity(), new ArrayList<BusinessCardWrapper>());
        else if (!adapter.isEmpty())
            ensureListAdapter();

        stickyListView.setOnItemClickListener(this);

        // tintColor holds 8 dp converted to pixels, for example 16 px at a density of 2.0, and is
        // used as the gap between rows.
        int tintColor = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        stickyListView.setDivider(new ColorDrawable(0)); //set color (transparent) to draw between rows

        stickyListView.setDividerHeight(tintColor); //set height to draw between rows

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.holo_orange_dark, R.color.holo_orange_light, R.color.holo_orange_dark, R.color.holo_orange_light);
    }

    /**
     * Called by BeaconsDiscover for each ranging result while this fragment is registered. The
     * merge touches views, so it is posted to the UI thread. Results are ignored when the list is
     * null or the fragment is detached.
     */
    @Override
    public void onBeaconsDiscovered(Region region, final List<Beacon> list) {
        if (isAdded() && list != null) {
            Logger.i("Found " + list.size() + " beacons.");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCardListFromBeaconList(BeaconToMajorMinorMapper.toMajorMinorList(list));
                }
            });
        }
    }

    /**
     * Looks up the tapped card by position, builds its URL from the cloud id, and passes both to
     * prepareDialog, which is inherited from BeaconFragment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BusinessCardWrapper item = adapter.getItem(position);
        String bcUrl = ContactWrapper.getBcUrlFromCloudId(getApplicationContext(), item.getCloudId());

        prepareDialog(bcUrl, item.getCloudId());
    }


    /**
     * Retries the scanner connection once Bluetooth is turned on. It is delivered only while the
     * fragment is resumed.
     */
    @Subscribe
    public void onBluetoothEnabled(BluetoothEnabledEvent ev) {
        initBluetooth();
    }

    /**
     * The null check makes repeated calls harmless, so every success path can call it.
     */
    private void ensureListAdapter() {
        if (stickyListView.getAdapter() == null)
            stickyListView.setAdapter(adapter);
    }

    /**
     * An empty scan changes nothing, so the shown cards keep their visibility until a scan finds
     * beacons or a region-exit event arrives. Example: if majorMinorList holds A and B and the
     * scan returns B and C, then B and C are stored, C is appended as new, B is set visible, A is
     * set hidden, the adapter is refreshed, and only C is sent to the cloud.
     */
    private void getCardListFromBeaconList(List<MajorMinor> list) {
        if (!list.isEmpty()) {
            // Without a network, the error replaces the progress bar, and neither the list nor the
            // database is updated.
            if (!NetworkHelper.isAnyNetworkConnectionAvailable(getActivity())) {
                empty.setText(R.string.alert_error_connection_error);
                progress.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);

            } else {

                empty.setVisibility(View.GONE);

                // The spinner appears only while nothing is known yet; later lookups run without
                // it.
                if (majorMinorList.isEmpty())
                    progress.setVisibility(View.VISIBLE);

                final List<MajorMinor> newBeacons = new ArrayList<>();
                boolean callService = false;

                // Pairs are saved before the merge; a database failure is only logged and the
                // merge goes on.
                insertOrReplaceBeaconsInDatabase(list);

                for (MajorMinor item : list) {
                    // contains and indexOf compare by MajorMinor.equals. A known pair keeps its
                    // original object, so the visible flag is set on that stored entry rather than
                    // on the scanned one.
                    if (!majorMinorList.contains(item)) {
                        item.setVisible(true);
                        majorMinorList.add(item);
                        newBeacons.add(item);
                        callService = true;
                    } else {
                        int location = majorMinorList.indexOf(item);
                        majorMinorList.get(location).setVisible(true);
                    }
                }


                // This second pass hides every known pair that is missing from this scan.
                for (MajorMinor majorMinor : majorMinorList) {
                    if (!list.contains(majorMinor)) {
                        majorMinor.setVisible(false);
                    }
                }

                adapter.refreshVisibility(majorMinorList);

                // reload is false, so the returned cards are added to what is shown instead of
                // replacing it.
                if (callService)
                    new GetBeaconCardsTask(getActivity(), newBeacons, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Failures are printed and swallowed, so a storage error never blocks the card lookup.
     */
    private void insertOrReplaceBeaconsInDatabase(List<MajorMinor> list) {
        try {
            beaconDAO.insertOrReplaceBeacons(list);
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With an empty adapter the gesture just stops the spinner. Otherwise every known pair, hidden
     * ones included, is fetched again with reload set, so the result replaces the adapter
     * contents.
     */
    @Override
    public void onRefresh() {

        if (adapter != null && !adapter.isEmpty()) {
            new GetBeaconCardsTask(getActivity(), new ArrayList<>(majorMinorList), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. It performs the cloud request and
     * only logs failures; GetBeaconCardsTask adds the view updates and onSuccess.
     */
    private abstract static class GetBeaconCardsTaskAbstract extends RequestAsyncTask<BeaconCardsResponse> {

        /**
         * Stores the caller's list as given. A refresh passes a copy of majorMinorList, which later
         * scans do not change.
         */
        private List<MajorMinor> beacons;

        public GetBeaconCardsTaskAbstract(Activity activity, List<MajorMinor> beacons) {
            super(activity);
            this.beacons = beacons;
        }

        @Override
        public void onTaskStarted() {
        }

        @Override
        public BeaconCardsResponse onBackgroundThread(Parameter... params) throws Exception {
            CloudDAO dao = CloudDAO.getInstance(getApplicationContext());
            BeaconCardsResponse response = dao.getBusinessCardForBeacon(beacons);
            return response;
        }

        @Override
        public void onFail(BeaconCardsResponse response) {
            Logger.e("Failure " + response.getErrorCode());
        }

        @Override
        public void onException(Exception e, Response result) {
            Logger.e("Exception " + result.getErrorCode());
            e.printStackTrace();
        }
    }

    /**
     * Inner, so it can update the fragment's views. Every outcome hides the progress bar, and a
     * reload also stops the refresh spinner.
     */
    private class GetBeaconCardsTask extends GetBeaconCardsTaskAbstract {

        private boolean reload;

        public GetBeaconCardsTask(Activity activity, List<MajorMinor> beacons, boolean reload) {
            super(activity, beacons);
            this.reload = reload;
        }

        @Override
        public void onSuccess(final BeaconCardsResponse beaconCardsResponse) {
            // The adapter is attached on the first success, so the list appears only once cards
            // have arrived.
            ensureListAdapter();


            if (reload) {
                refreshLayout.setRefreshing(false);
                // Clearing before the add makes the response the complete list after a refresh.
                adapter.clear();
            }

            progress.setVisibility(View.GONE);

            adapter.addDistinct(beaconCardsResponse.getCards());
        }

        @Override
        public void onFail(BeaconCardsResponse response) {
            if (reload)
                refreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
            super.onFail(response);
        }

        @Override
        public void onException(Exception e, Response result) {
            if (reload)
                refreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
            super.onException(e, result);
        }


    }
}
