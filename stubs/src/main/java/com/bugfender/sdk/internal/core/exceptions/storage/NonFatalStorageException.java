// Bugfender core (not in the served AAR): a storage failure worth retrying later.
package com.bugfender.sdk.internal.core.exceptions.storage;

public class NonFatalStorageException extends StorageException {

    public NonFatalStorageException(String message) {
        super(message);
    }
}
