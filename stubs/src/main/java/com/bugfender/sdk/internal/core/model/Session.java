// Bugfender core (not in the served AAR): the app and device a session belongs to.
package com.bugfender.sdk.internal.core.model;

public class Session {

    private final String appKey;
    private final String deviceId;

    public Session(String appKey, String deviceId) {
        this.appKey = appKey;
        this.deviceId = deviceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
