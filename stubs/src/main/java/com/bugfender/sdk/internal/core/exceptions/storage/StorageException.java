// Bugfender core (not in the served AAR): a failure to store or send data.
package com.bugfender.sdk.internal.core.exceptions.storage;

public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }
}
