/*
 * Sends the session to remote storage under its app key and returns the network state the storage
 * reports; call delegates to send.
 */
package com.bugfender.sdk.upload.task;

import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.model.NetworkState;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.remote.Storage;

import java.util.concurrent.Callable;

public class SessionUploadTask implements Callable {
    private final Storage repository;
    private final Session session;

    public SessionUploadTask(Storage repository, Session session) {
        this.repository = repository;
        this.session = session;
    }

    public NetworkState send() {
        NetworkState networkState;

        try {
            networkState = this.repository.sendSession(session.getAppKey(), session);
        } catch (StorageException e) {
            // A StorageException is not rethrown but reported as NetworkState.NONE, so callers see
            // a failed send as no network.
            networkState = NetworkState.NONE;
        }

        return networkState;
    }

    @Override
    public Object call() {
        return send();
    }
}
