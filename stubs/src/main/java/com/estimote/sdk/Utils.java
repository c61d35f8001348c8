// Stand-in for Estimote: how near a beacon is, from its signal now and at 1 m.
package com.estimote.sdk;

public final class Utils {

    public enum Proximity { IMMEDIATE, NEAR, FAR }

    /** Free-space path loss: the signal falls by 20 dB for each tenfold distance. */
    public static Proximity computeProximity(Beacon beacon) {
        double metres = Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
        return metres < 0.5 ? Proximity.IMMEDIATE : metres < 3 ? Proximity.NEAR : Proximity.FAR;
    }
}
