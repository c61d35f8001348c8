/*
 * Shows the account's beacons in a sticky-header list and lets the user change a nearby beacon's
 * broadcasting power. onActivityCreated starts a task that loads the account's beacons into
 * majorMinorList. While the fragment is resumed it is the ranging listener, and each ranging
 * result attaches live Beacon objects to matching entries or clears them before ensureAdapter
 * re-sorts and redisplays. A config tap opens a BeaconConnection, authenticates, then shows a
 * single-choice power dialog whose OK writes the chosen level; OK, Cancel and dismissing the
 * dialog each close the connection.
 */
package mobi.valdalia.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Parameter;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.exception.EstimoteDeviceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.beacon.BeaconListComparator;
import mobi.valdalia.beacon.BeaconToMajorMinorMapper;
import mobi.valdalia.beacon.BeaconsDiscover;
import mobi.valdalia.beacon.MajorMinor;
import mobi.valdalia.beacon.exception.BluetoothDisabledException;
import mobi.valdalia.beacon.exception.BluetoothNotPresentException;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.otto.OttoBusProvider;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives ranging results from BeaconsDiscover and config taps from SettingsBeaconsAdapter, and
 * routes both into the shared list and the connection field.
 */
public class SettingsBeaconsFragment extends BaseFragment implements BeaconManager.RangingListener,
                                                                     SettingsBeaconsAdapter.OnConfigListener {
    private StickyListHeadersListView stickyListView;
    private SettingsBeaconsAdapter adapter;
    /**
     * The one list shared by the cloud load, ranging updates and the adapter; ranging never adds
     * entries, it only sets or clears the Beacon on entries the cloud load already put here.
     */
    private List<MajorMinor> majorMinorList;
    private TextView empty;
    private ProgressBar progress;
    private String[] choiceItems;
    /**
     * Connection for the latest config tap; the auth callback, the dialog buttons and the cancel
     * listener all read this field, so a new tap replaces the one they use.
     */
    private BeaconConnection connection;

    public static SettingsBeaconsFragment newInstance() {
        final Bundle args = createArguments();
        final SettingsBeaconsFragment fragment = new SettingsBeaconsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns an empty Bundle; newInstance passes it as the arguments.
     */
    public static Bundle createArguments() {
        Bundle args = new Bundle();
        return args;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus registration here is paired with unregistration in onPause, so events arrive only
        // while resumed.
        OttoBusProvider.getInstance().register(this);
        Logger.e("onResume");
        try {
            // connect(this) makes this fragment receive onBeaconsDiscovered. Disabled Bluetooth
            // prompts the user to turn it on, with request code 103 matched in onActivityResult.
            // Without BLE only a toast is shown and no ranging starts.
            BeaconsDiscover.getInstance(getApplicationContext()).connect(this);
        } catch (BluetoothDisabledException bde){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 103);
        } catch (BluetoothNotPresentException bne){
            Toast.makeText(getActivity(), "Device does not have Bluetooth Low Energy", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining the Bluetooth prompt closes the whole host activity instead of showing the
        // list without ranging.
        if (requestCode == 103 && resultCode == Activity.RESULT_CANCELED){
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.getInstance().unregister(this);
        Logger.e("onPause");
        // Stops ranging so no discovery callbacks arrive while paused; onResume starts it again.
        BeaconsDiscover.getInstance(getApplicationContext()).stopRanging(this);

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the list exists before the task started in onActivityCreated and before
        // any ranging callback.
        majorMinorList = new ArrayList<MajorMinor>();
        choiceItems = getActivity().getResources().getStringArray(R.array.range_options);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_beacons, container, false);

        stickyListView = (StickyListHeadersListView) view.findViewById(R.id.stickyHeadersList);

        empty = (TextView) view.findViewById(R.id.empty);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing on the serial default executor.
        new GetAccountBeaconsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Parameter[]{});
    }

    @Override
    public void onBeaconsDiscovered(Region region, final List<Beacon> list) {
        // Every change to the list and adapter made here runs on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupMajorMinorList(list);
            }
        });
    }

    /**
     * Example: the list holds A and B and ranging reports B and C. B gets its live Beacon, A is
     * set back to null, and C is ignored because it is not an account beacon. Matching uses
     * MajorMinor equality through contains and indexOf.
     */
    private void setupMajorMinorList(List<Beacon> list) {
        List<MajorMinor> tempList = BeaconToMajorMinorMapper.toMajorMinorList(list);
        for (Beacon b : list) {
            MajorMinor item = BeaconToMajorMinorMapper.toMajorMinor(b);
            if (majorMinorList.contains(item)) {
                majorMinorList.get(majorMinorList.indexOf(item)).setBeacon(b);
            }
        }
        // Second pass clears entries whose beacon is no longer in range, so a stale Beacon is not
        // kept.
        for (MajorMinor item : majorMinorList) {
            if (!tempList.contains(item)) {
                item.setBeacon(null);
            }
        }
        ensureAdapter();
    }

    /**
     * Sorts the shared list in place on every call. The adapter is created once with that list and
     * later only refreshed. It needs stickyListView, so onCreateView must have run first.
     */
    public void ensureAdapter() {
        Collections.sort(majorMinorList, BeaconListComparator.COMPARATOR_CLOSEST_YOUR_BEACONS);
        if (adapter == null) {
            adapter = new SettingsBeaconsAdapter(getActivity(), majorMinorList, this);
            stickyListView.setAdapter(adapter);
        } else {
            adapter.setItems(majorMinorList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigClick(final MajorMinor majorMinor) {
        ActivityHelper.showActivityIndicator(getActivity(), R.string.beacons_connecting);
        final Beacon beacon = majorMinor.getBeacon();
        connection = new BeaconConnection(getActivity(), beacon, new BeaconConnection.ConnectionCallback() {
            @Override
            public void onAuthenticated(final BeaconInfo beaconInfo) {
                ActivityHelper.hideActivityIndicator();
                createSelectRangeAlertDialog(majorMinor);
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onAuthenticationError(EstimoteDeviceException e) {
                ActivityHelper.hideActivityIndicator();
                connection.close();
            }
        });
        connection.authenticate();
    }

    /**
     * Reads the current power from the connection, so it must run only after authentication. The
     * checked position is that power's ordinal, while taps are mapped by
     * BroadcastingPowerListener's switch; the range_options entries must follow that order for the
     * two to agree.
     */
    private void createSelectRangeAlertDialog(MajorMinor majorMinor) {
        // Until the user taps an item, the power written on OK is the beacon's current
        // broadcasting power, which is the checked item shown.
        final BroadcastingPowerListener broadcastingPowerListener = new BroadcastingPowerListener(connection.getBroadcastingPower());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setSingleChoiceItems(R.array.range_options, connection.getBroadcastingPower().ordinal(), broadcastingPowerListener);
        builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes whatever power the listener holds, which is the current power if no item
                // was tapped, and closes the connection whether the write succeeds or fails.
                connection.writeBroadcastingPower(broadcastingPowerListener.power, new BeaconConnection.WriteCallback() {
                    @Override
                    public void onSuccess() {
                        connection.close();
                    }

                    @Override
                    public void onError(EstimoteDeviceException e) {
                        connection.close();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connection.close();
            }
        });
        // Back press or a tap outside the dialog also closes the connection, not only the Cancel
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                connection.close();
            }
        });
        builder.setTitle(majorMinor.getName());
        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Loads the account's beacons and fills the list, or shows the empty view when there are none.
     */
    private class GetAccountBeaconsTask extends GetAccountBeaconsTaskAbstract {
        public GetAccountBeaconsTask(Activity activity) {
            super(activity);
        }

        @Override
        public MajorMinorResponse onBackgroundThread(Parameter... params) throws Exception {
            CloudDAO dao = CloudDAO.getInstance(getActivity());
            return dao.getAccountBeacons();
        }


        @Override
        public void onSuccess(MajorMinorResponse beaconResponse) {
            // Results are appended to the list, then sorted and shown. An empty response hides the
            // progress bar and shows the empty text instead.
            if (beaconResponse.getBeacons().size() > 0) {
                progress.setVisibility(View.GONE);

                majorMinorList.addAll(beaconResponse.getBeacons());

                ensureAdapter();
            } else {
                progress.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFail(MajorMinorResponse beaconResponse) {
            // Only the error code "1002" gets a response: a login-required dialog whose dismissal
            // finishes the activity. Other failures change nothing on screen.
            if (beaconResponse.getErrorCode().equals("1002")) {
                ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_warning, R.string.login_required, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SettingsBeaconsFragment.GetAccountBeaconsTask.this.getActivity().finish();
                    }
                });
            }
        }
    }

    /**
     * Holds the power chosen in the dialog. It starts at the beacon's current power and the OK
     * listener reads the field.
     */
    private class BroadcastingPowerListener implements DialogInterface.OnClickListener {
        BroadcastingPower power;

        public BroadcastingPowerListener(BroadcastingPower currentPower) {
            power = currentPower;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row: rows 0 to 7 map to LEVEL_1 to LEVEL_8, so the third row
            // (which = 2) gives LEVEL_3. Any other row leaves power unchanged.
            switch (which) {
                case 0:
                    power = BroadcastingPower.LEVEL_1;
                    break;
                case 1:
                    power = BroadcastingPower.LEVEL_2;
                    break;
                case 2:
                    power = BroadcastingPower.LEVEL_3;
                    break;
                case 3:
                    power = BroadcastingPower.LEVEL_4;
                    break;
                case 4:
                    power = BroadcastingPower.LEVEL_5;
                    break;
                case 5:
                    power = BroadcastingPower.LEVEL_6;
                    break;
                case 6:
                    power = BroadcastingPower.LEVEL_7;
                    break;
                case 7:
                    power = BroadcastingPower.LEVEL_8;
                    break;
                default:
                    break;
            }
        }
    }

}
