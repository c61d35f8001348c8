// Bugfender core (not in the served AAR): a new UUID for an entry made on this device.
package com.bugfender.sdk.internal.core.util;

import java.util.UUID;

public final class UuidFactory {

    public static UUID create(String deviceIdentifier) {
        return UUID.nameUUIDFromBytes((deviceIdentifier + ":" + System.nanoTime()).getBytes());
    }
}
