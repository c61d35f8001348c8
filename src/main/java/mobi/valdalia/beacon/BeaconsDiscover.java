/*
 * Shares one ranging session among several listeners. It sets itself as the BeaconManager's
 * ranging listener and forwards each result to every registered listener. connect checks
 * Bluetooth, binds to the scanning service on first use, and starts ranging the business-card
 * region on every call. stopRanging removes a listener and stops ranging only once none remain.
 * Both Bluetooth exceptions are thrown before the listener is added, so the caller must retry.
 */
package mobi.valdalia.beacon;

import android.content.Context;
import android.os.RemoteException;

import com.evririo.android.library.log.Logger;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.beacon.exception.BluetoothDisabledException;
import mobi.valdalia.beacon.exception.BluetoothNotPresentException;

public class BeaconsDiscover implements BeaconManager.RangingListener {

    private static BeaconsDiscover instance;
    private BeaconManager beaconManager;
    private List<BeaconManager.RangingListener> rangingListenerList;
    /**
     * Becomes true only when the service callback runs, not when connect returns.
     */
    private boolean connected;

    /**
     * A lazy singleton; the context from the first call is the one kept.
     */
    public static BeaconsDiscover getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconsDiscover(context);
        }
        return instance;
    }

    private BeaconsDiscover(Context context) {
        beaconManager = BeaconProvider.getBeaconManager(context);
        beaconManager.setRangingListener(this);
        if (rangingListenerList == null)
            rangingListenerList = new ArrayList<>();
    }

    @Override
    public void onBeaconsDiscovered(Region region, List<Beacon> list) {
        for (BeaconManager.RangingListener listener : rangingListenerList) {
            listener.onBeaconsDiscovered(region, list);
        }
    }

    /**
     * Ranging uses a foreground scan period of 2500 ms, with 100 ms between scans, on both paths.
     */
    public void connect(final BeaconManager.RangingListener listener) throws BluetoothDisabledException, BluetoothNotPresentException {
        if (!connected) {
            if (!beaconManager.hasBluetooth())
                throw new BluetoothNotPresentException();

            if (!beaconManager.isBluetoothEnabled())
                throw new BluetoothDisabledException();

            // Binding is asynchronous, so ranging starts only in onServiceReady.
            beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    try {
                        connected = true;
                        beaconManager.setForegroundScanPeriod(2500, 100);
                        beaconManager.startRanging(BeaconProvider.BUSINESS_CARD_REGION);
                    } catch (RemoteException e) {
                        Logger.e("Cannot start ranging", e);
                    }
                }
            });
        } else {
            beaconManager.setForegroundScanPeriod(2500, 100);
            try {
                beaconManager.startRanging(BeaconProvider.BUSINESS_CARD_REGION);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The contains check means a listener that connects twice still receives each result only
        // once.
        if (!rangingListenerList.contains(listener)) {
            rangingListenerList.add(listener);
        }
    }

    public void stopRanging(BeaconManager.RangingListener listener){

        if (rangingListenerList.contains(listener)) {
            rangingListenerList.remove(listener);
        }

        // Ranging stops only after the last listener leaves, so one screen pausing never cuts off
        // another.
        if(rangingListenerList.isEmpty()) {
            try {
                beaconManager.stopRanging(BeaconProvider.BUSINESS_CARD_REGION);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
