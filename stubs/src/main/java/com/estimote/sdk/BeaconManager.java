// Stand-in for the Estimote beacon service: ranges and monitors the beacons set with setBeaconsInRange (Bluetooth as the device reports it).
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {

    private static final List<Beacon> beaconsInRange = new ArrayList<>();
    private static final List<BeaconManager> managers = new ArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Region> ranged = new HashSet<>();
    private final Set<Region> monitored = new HashSet<>();
    private final Set<Region> entered = new HashSet<>();
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private long foregroundScanMillis = 1000;
    private long backgroundScanMillis = 5000;

    public BeaconManager(Context context) {
        this.context = context;
        managers.add(this);
    }

    /** Puts these beacons (and only these) in range; each ranged or monitored region is scanned again. */
    public static void setBeaconsInRange(List<Beacon> beacons) {
        beaconsInRange.clear();
        beaconsInRange.addAll(beacons);
        for (BeaconManager manager : managers) {
            for (Region region : manager.ranged) {
                manager.range(region);
            }
            for (Region region : manager.monitored) {
                manager.monitor(region);
            }
        }
    }

    public boolean hasBluetooth() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void connect(final ServiceReadyCallback callback) {
        // No service is bound: the callback runs on the main thread's next turn, and the app id
        // and token passed elsewhere are never checked.
        handler.post(callback::onServiceReady);
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        // The wait time is ignored here, unlike Estimote, which pauses that long between scans;
        // the period only delays the next report.
        foregroundScanMillis = scanPeriodMillis;
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        backgroundScanMillis = scanPeriodMillis;
    }

    public void startRanging(Region region) throws RemoteException {
        ranged.add(region);
        range(region);
    }

    public void stopRanging(Region region) throws RemoteException {
        ranged.remove(region);
    }

    public void startMonitoring(Region region) throws RemoteException {
        monitored.add(region);
        monitor(region);
    }

    public void stopMonitoring(Region region) throws RemoteException {
        monitored.remove(region);
        entered.remove(region);
    }

    /** A scan reports when its scan period is over. */
    private void range(final Region region) {
        // Reports once per startRanging or setBeaconsInRange call, whereas Estimote's service
        // reports after every scan cycle for as long as ranging goes on.
        handler.postDelayed(() -> {
            if (ranged.contains(region) && rangingListener != null) {
                rangingListener.onBeaconsDiscovered(region, beaconsIn(region));
            }
        }, foregroundScanMillis);
    }

    private void monitor(final Region region) {
        // Also a single check per call, after the background period; entered makes a repeated
        // check with the same beacons report nothing new.
        handler.postDelayed(() -> {
            if (!monitored.contains(region) || monitoringListener == null) {
                return;
            }
            List<Beacon> found = beaconsIn(region);
            if (!found.isEmpty() && entered.add(region)) {
                monitoringListener.onEnteredRegion(region, found);
            } else if (found.isEmpty() && entered.remove(region)) {
                monitoringListener.onExitedRegion(region);
            }
        }, backgroundScanMillis);
    }

    private static List<Beacon> beaconsIn(Region region) {
        List<Beacon> found = new ArrayList<>();
        for (Beacon beacon : beaconsInRange) {
            if (region.contains(beacon)) {
                found.add(beacon);
            }
        }
        return found;
    }

    public interface RangingListener {

        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface MonitoringListener {

        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface ServiceReadyCallback {

        void onServiceReady();
    }
}
