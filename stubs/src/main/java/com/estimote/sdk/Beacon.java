// Stand-in for Estimote: a beacon in front of the stand-in device (see BeaconManager.setBeaconsInRange).
package com.estimote.sdk;

import com.estimote.sdk.cloud.model.BroadcastingPower;

public class Beacon {

    String proximityUUID;
    int major;
    int minor;
    private final String name;
    private final int measuredPower;
    private final int rssi;
    /**
     * Estimote's Beacon only reports what a scan saw; this one keeps the power a BeaconConnection
     * writes to it, starting at LEVEL_4.
     */
    private BroadcastingPower broadcastingPower = BroadcastingPower.LEVEL_4;

    /** measuredPower: the signal (dBm) at 1 m; rssi: the signal (dBm) received now. */
    public Beacon(String proximityUUID, String name, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.name = name;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    public BroadcastingPower getBroadcastingPower() {
        return broadcastingPower;
    }

    public void setBroadcastingPower(BroadcastingPower broadcastingPower) {
        this.broadcastingPower = broadcastingPower;
    }

    public void setProximityUuidMajorMinor(String proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }
}
