// Bugfender core (not in the served AAR): whether the device is online.
package com.bugfender.sdk.internal.core.model;

public enum NetworkState {
    NONE, CONNECTED;

    public boolean isConnected() {
        return this != NONE;
    }
}
