// Stand-in for Estimote: the transmit power levels of a beacon.
package com.estimote.sdk.cloud.model;

public enum BroadcastingPower {
    LEVEL_1(-30), LEVEL_2(-20), LEVEL_3(-16), LEVEL_4(-12), LEVEL_5(-8), LEVEL_6(-4), LEVEL_7(0), LEVEL_8(4);

    private final int powerInDbm;

    BroadcastingPower(int powerInDbm) {
        this.powerInDbm = powerInDbm;
    }

    /** The level nearest to this power. */
    public static BroadcastingPower fromDbm(int dbm) {
        BroadcastingPower nearest = LEVEL_1;
        for (BroadcastingPower power : values()) {
            if (Math.abs(power.powerInDbm - dbm) < Math.abs(nearest.powerInDbm - dbm)) {
                nearest = power;
            }
        }
        return nearest;
    }
}
