/*
 * Lets the user pick a nearby beacon from a live list and write this app's proximity UUID,
 * together with a given major and minor, onto it. While resumed, the dialog is a BeaconsDiscover
 * listener, and each ranging result replaces its rows. Tapping a row opens a BeaconConnection,
 * authenticates, then writes the values. The outcome is shown in a message dialog, and dismissing
 * that message closes this dialog.
 */
package mobi.valdalia.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.widget.BaseAdapter;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.exception.EstimoteDeviceException;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.beacon.exception.BluetoothDisabledException;
import mobi.valdalia.beacon.exception.BluetoothNotPresentException;

public class BeaconSaverDialogFragment extends BaseDialogFragment implements BeaconManager.RangingListener {

    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    private BeaconsAdapter adapter;
    private int major;
    private int minor;
    /**
     * At most one connection is kept; tapping another row closes the previous one first.
     */
    private BeaconConnection connection;

    /**
     * The values are stored as arguments so that onCreate can read them back after re-creation.
     */
    public static BeaconSaverDialogFragment newInstance(int major, int minor) {

        BeaconSaverDialogFragment fragment = new BeaconSaverDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MAJOR, major);
        args.putInt(MINOR, minor);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        major = getArguments().getInt(MAJOR);
        minor = getArguments().getInt(MINOR);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.save_on_beacon);


        // Starts empty and is filled by onBeaconsDiscovered.
        List<Beacon> beaconList = new ArrayList<>();
        adapter = new BeaconsAdapter(getActivity(), beaconList);


        builder.setNegativeButton(R.string.button_cancel, null);

        // The list is built with no builder listener; row taps are handled by the listener set on
        // the dialog's ListView below.
        builder.setAdapter(adapter, null);


        AlertDialog dialog = builder.create();

        ListView listView = dialog.getListView();

        // getListView can return null, and then rows are shown but taps do nothing.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Beacon beacon = (Beacon) adapter.getItem(position);

                    writeData(beacon);
                }
            });
            listView.setDivider(getResources().getDrawable(R.drawable.dialog_divider_horizontal_holo_light));
        }

        return dialog;
    }

    /**
     * The write is attempted only inside onAuthenticated, after authentication succeeds. A write
     * success, a write error with its code, and an authentication error each end in
     * showMessageDialogAndClose. A disconnection is ignored.
     */
    private void writeData(Beacon beacon) {
        if (connection != null) {
            connection.close();
        }
        connection = new BeaconConnection(getApplicationContext(), beacon,
                new BeaconConnection.ConnectionCallback() {
                    @Override
                    public void onAuthenticated(BeaconInfo info) {

                        // This is the same UUID that BeaconProvider's region ranges, so afterwards
                        // the beacon is picked up by BeaconListFragment scans with this major and
                        // minor.
                        connection.writeProximityUuidMajorMinor(BeaconProvider.BUSINESS_CARD_PROXIMITY_UUID, major, minor,
                                new BeaconConnection.WriteCallback() {
                                    @Override
                                    public void onSuccess() {
                                        showMessageDialogAndClose("SUCCESS");
                                    }

                                    @Override
                                    public void onError(EstimoteDeviceException e) {
                                        showMessageDialogAndClose("ERROR " + e.errorCode);
                                    }
                                });

                    }

                    @Override
                    public void onAuthenticationError(EstimoteDeviceException exception) {
                        showMessageDialogAndClose("ERROR");
                    }

                    @Override
                    public void onDisconnected() {

                    }
                });

        connection.authenticate();

    }

    /**
     * Posts to the UI thread, because it is called from connection callbacks. Dismissing the
     * message dialog also dismisses this fragment.
     */
    private void showMessageDialogAndClose(final String message) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityHelper.showSimpleDialog(getActivity(),
                        "Info",
                        message,
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dismiss();
                            }
                        });


            }
        });
    }

    /**
     * The enable-Bluetooth screen is started with startActivity, so no result is returned. The
     * screen pauses this fragment, and when it returns, onResume calls connect again.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            BeaconsDiscover.getInstance(getApplicationContext()).connect(this);
        } catch (BluetoothDisabledException e) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } catch (BluetoothNotPresentException e) {
            Toast.makeText(getActivity(), "Device does not have Bluetooth Low Energy", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the connection only while it is connected, and removes this listener so that ranging
     * can stop if no one else listens.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (connection != null && connection.isConnected()) {
            connection.close();
        }

        BeaconsDiscover.getInstance(getApplicationContext()).stopRanging(this);
    }

    /**
     * With a retained instance, clearing the dismiss message keeps the dialog from being dismissed
     * while its view is torn down, for example on rotation.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Each scan replaces all rows, so beacons that drop out of range disappear on the next result.
     */
    @Override
    public void onBeaconsDiscovered(Region region, List<Beacon> list) {
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each row shows the beacon name and its signal strength.
     */
    private static class BeaconsAdapter extends BaseAdapter<Beacon> {


        public BeaconsAdapter(Activity activity, List<Beacon> items) {
            super(activity, items);
        }

        /**
         * Every row reports id 0; the click handler works by position instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            if (convertView != null) {
                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

                Beacon item = items.get(position);


                text1.setText(item.getName());
                text1.setTextColor(textColorDark);

                text2.setText(Integer.toString(item.getRssi()));
                text2.setTextColor(textColorDark);
            }

            return convertView;
        }


    }
}
