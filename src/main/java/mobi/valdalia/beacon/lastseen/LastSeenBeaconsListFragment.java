/*
 * Shows the business cards of beacons seen earlier. The beacon list is read from the local store,
 * sent to the cloud in a background task, and the returned cards fill a list. A load starts when
 * the activity is created, each time the tab becomes visible and on pull-to-refresh. The task's
 * callbacks clear the progress and refresh indicators and either fill the adapter or show an empty
 * or error text. Tapping a card opens a dialog for its cloud id.
 */
package mobi.valdalia.beacon.lastseen;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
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

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardListTypeParam;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.Response;

import java.util.List;

import mobi.valdalia.BeaconDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.beacon.BeaconCardsResponse;
import mobi.valdalia.beacon.BeaconFragment;
import mobi.valdalia.beacon.BeaconListAdapter;
import mobi.valdalia.beacon.MajorMinor;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.model.ContactWrapper;

public class LastSeenBeaconsListFragment extends BeaconFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    private BeaconListAdapter adapter;
    private TextView empty;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The last beacon list read from the store, replaced on each load.
     */
    private List<MajorMinor> majorMinors;
    private BeaconDAO beaconDAO;

    public static LastSeenBeaconsListFragment newInstance() {
        LastSeenBeaconsListFragment fragment = new LastSeenBeaconsListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is taken in onCreate, before any view exists, so getLastSeenBeacons can use it
        // from either load path.
        beaconDAO = BeaconDAO.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacons_list, container, false);
        listView = (ListView) view.findViewById(R.id.stickyHeadersList);
        empty = (TextView) view.findViewById(R.id.empty);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This hint can arrive before onCreateView has run; the getView() check keeps the view
        // fields from being used while still null.
        if(isVisibleToUser && getView() != null) {
            progress.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            showInfoDialog();
            getLastSeenBeacons();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports that the last-seen list screen was opened.
        FlurrySendEventHelper.sendCardsListScreenEvent(CardListTypeParam.Value.LAST_SEEN);
        listView.setDrawSelectorOnTop(true);
        listView.setOnItemClickListener(this);
        // The 8 dp gap between cards becomes pixels for the screen; at density 2.0 it is 16 px.
        final int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(dividerHeight);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.holo_orange_dark, R.color.holo_orange_light,
                R.color.holo_orange_dark, R.color.holo_orange_light);
        // First load. Becoming visible calls it again, so two requests can run for one display.
        getLastSeenBeacons();
    }

    private void showInfoDialog() {
        // The dialog shows until the user presses OK, because only that button stores the flag;
        // closing it any other way lets it appear on the next visit. isAdded avoids building it
        // when the fragment is detached.
        if (!PropertiesManager.lastSeenDialogInfoShowed(getContext()) && isAdded()) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.folder_predefined_last_seen_cards_name)
                    .setMessage(R.string.folder_predefined_last_seen_description)
                    .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PropertiesManager.setLastSeenDialogInfoShowed(LastSeenBeaconsListFragment.this.getContext(), true);
                        }
                    })
                    .show();
        }
    }

    /**
     * Reads the stored beacons and either starts the cloud request or shows the empty state at
     * once. The task runs on the thread-pool executor, so it does not wait behind other AsyncTasks
     * on the serial executor.
     */
    private void getLastSeenBeacons() {
        try {
            majorMinors = beaconDAO.getBeaconsList();
            // Only a non-empty list goes to the server. An empty store hides progress and shows
            // the empty text without a network call. A database error is logged and clears the
            // loading indicators.
            if (majorMinors.size() > 0) {
                new GetBeaconCardsTask(getActivity(), majorMinors).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                refreshLayout.setRefreshing(false);
                progress.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                empty.setText(getString(R.string.no_last_seen_beacons));
            }
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter is made once, and later loads swap in the new cards and notify it, so the list
     * keeps its adapter instance.
     */
    private void ensureListAdapter(BeaconCardsResponse beaconCardsResponse) {
        if (adapter == null) {
            adapter = new BeaconListAdapter(getActivity(), beaconCardsResponse.getCards());
        } else {
            adapter.setItems(beaconCardsResponse.getCards());
            adapter.notifyDataSetChanged();
        }
        // Attaching only when the list has no adapter stops repeated loads from setting it again
        // and resetting the scroll position.
        if(listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the adapter directly, since the list has no header rows added
        // here.
        BusinessCardWrapper item = adapter.getItem(position);
        String bcUrl = ContactWrapper.getBcUrlFromCloudId(getApplicationContext(), item.getCloudId());
        prepareDialog(bcUrl, item.getCloudId());
    }

    @Override
    public void onRefresh() {
        // A swipe reloads only when cards are already shown; with no adapter or an empty one the
        // spinner is stopped at once and nothing is fetched.
        if (adapter != null && !adapter.isEmpty()) {
            getLastSeenBeacons();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The inner class reaches the fragment's views, so its callbacks change the screen directly.
     */
    private class GetBeaconCardsTask extends GetBeaconCardsTaskAbstract {

        public GetBeaconCardsTask(Activity activity, List<MajorMinor> beacons) {
            super(activity, beacons);
        }

        @Override
        public void onSuccess(BeaconCardsResponse beaconCardsResponse) {
            // On success every indicator and the empty text are hidden before the cards are shown.
            refreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            ensureListAdapter(beaconCardsResponse);
        }

        @Override
        public void onFail(BeaconCardsResponse response) {
            super.onFail(response);
            // Only code A-0002 is shown as a connection error. For any other code, only the
            // loading indicators are cleared.
            refreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
            if(response.getErrorCode().equals("A-0002")) {
                empty.setVisibility(View.VISIBLE);
                empty.setText(getString(R.string.alert_error_connection_error));
            }
        }

        @Override
        public void onException(Exception e, Response result) {
            // The base class logs the exception; here only the loading indicators are cleared, and
            // no message is shown.
            super.onException(e, result);
            refreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
        }
    }
}
