package com.evririo.android.library.content;

import android.content.Context;

import java.util.UUID;

/**
 * A random id made on first use and kept in the preferences for the life of the installation.
 */
public class DeviceIdGenerator {

    private static final String DEVICE_ID = "deviceId";

    private DeviceIdGenerator() {
    }

    public static synchronized String getId(Context context) {
        String id = CorePropertiesManager.getStringValue(context, DEVICE_ID);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            CorePropertiesManager.setStringValue(context, DEVICE_ID, id);
        }
        return id;
    }
}
