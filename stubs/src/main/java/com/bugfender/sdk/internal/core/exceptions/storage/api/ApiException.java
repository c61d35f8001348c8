// Bugfender core (not in the served AAR): a failure reported by the Bugfender API.
package com.bugfender.sdk.internal.core.exceptions.storage.api;

import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;

public class ApiException extends StorageException {

    public ApiException(String message) {
        super(message);
    }
}
