/*
 * Sends one key with a null value to remote storage for the session's app key and device, then
 * drops it from the local cache; call runs saveValue so an executor can run it.
 */
package com.bugfender.sdk.upload.cache;

import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.cache.Cache;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.remote.Storage;

import java.util.concurrent.Callable;

public class CacheKeyTask implements Callable {
    private final Cache<String> cache;
    private final Storage storage;
    private final Session session;
    private String key;

    public CacheKeyTask(Cache<String> cache, Storage storage, Session session, String key) {
        this.cache = cache;
        this.storage = storage;
        this.session = session;
        this.key = key;
    }

    public Boolean saveValue() {
        Boolean ok;

        try {
            storage.sendDeviceKey(session.getAppKey(), session.getDeviceId(), key, null);
            // Reached only after a successful send, and the cache's removal result becomes the
            // return value. On StorageException the key stays cached and false is returned.
            ok = this.cache.remove(key);
        } catch (StorageException e) {
            ok = false;
        }

        return ok;
    }

    @Override
    public Object call() {
        return saveValue();
    }
}
