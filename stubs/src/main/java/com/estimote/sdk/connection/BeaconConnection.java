// Stand-in for Estimote: a connection to a beacon in front of the stand-in device; writes change the beacon.
package com.estimote.sdk.connection;

import android.content.Context;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.exception.EstimoteDeviceException;

public class BeaconConnection {

    private static final int NOT_CONNECTED = 1;

    private final Beacon beacon;
    private final ConnectionCallback callback;
    private boolean connected;

    public BeaconConnection(Context context, Beacon beacon, ConnectionCallback callback) {
        this.beacon = beacon;
        this.callback = callback;
    }

    /**
     * Succeeds at once on the calling thread, and onAuthenticationError is never called, whereas
     * Estimote connects over Bluetooth and reports later.
     */
    public void authenticate() {
        connected = true;
        callback.onAuthenticated(new BeaconInfo());
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        if (connected) {
            connected = false;
            callback.onDisconnected();
        }
    }

    public BroadcastingPower getBroadcastingPower() {
        return beacon.getBroadcastingPower();
    }

    public void writeBroadcastingPower(BroadcastingPower power, WriteCallback writeCallback) {
        if (!connected) {
            writeCallback.onError(new EstimoteDeviceException(NOT_CONNECTED, "Not connected"));
            return;
        }
        // The write lands on the shared Beacon object at once, with onSuccess called synchronously
        // and no Bluetooth round trip.
        beacon.setBroadcastingPower(power);
        writeCallback.onSuccess();
    }

    public void writeProximityUuidMajorMinor(String proximityUuid, int major, int minor, WriteCallback writeCallback) {
        if (!connected) {
            writeCallback.onError(new EstimoteDeviceException(NOT_CONNECTED, "Not connected"));
            return;
        }
        beacon.setProximityUuidMajorMinor(proximityUuid, major, minor);
        writeCallback.onSuccess();
    }

    public interface ConnectionCallback {

        void onAuthenticated(BeaconInfo beaconInfo);

        void onAuthenticationError(EstimoteDeviceException exception);

        void onDisconnected();
    }

    public interface WriteCallback {

        void onSuccess();

        void onError(EstimoteDeviceException exception);
    }
}
