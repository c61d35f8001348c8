// Bugfender core (not in the served AAR): the network could not be reached; worth retrying later.
package com.bugfender.sdk.internal.core.remote.http.exceptions;

import com.bugfender.sdk.internal.core.exceptions.storage.NonFatalStorageException;

public class NetworkException extends NonFatalStorageException {

    public NetworkException(String message) {
        super(message);
    }
}
