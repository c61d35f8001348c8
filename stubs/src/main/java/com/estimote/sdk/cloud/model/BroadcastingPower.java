// Stand-in for Estimote: the transmit power levels of a beacon.
package com.estimote.sdk.cloud.model;

public enum BroadcastingPower {
    LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7, LEVEL_8
}
