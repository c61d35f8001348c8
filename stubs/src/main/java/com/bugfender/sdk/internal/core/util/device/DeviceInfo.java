// Bugfender core (not in the served AAR): the device the logs come from.
package com.bugfender.sdk.internal.core.util.device;

public class DeviceInfo {

    private final String identifier;

    public DeviceInfo(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
