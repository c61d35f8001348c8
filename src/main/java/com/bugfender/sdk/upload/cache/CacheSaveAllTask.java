/*
 * Uploads every cached key with its value, as text, to remote storage for the session's app key
 * and device, clearing each key locally once its send succeeds. saveAll walks the map returned by
 * getAll, and call simply delegates to it.
 */
package com.bugfender.sdk.upload.cache;

import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.cache.Cache;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.remote.Storage;
import com.bugfender.sdk.internal.core.upload.task.TaskResult;

import java.util.Map;
import java.util.concurrent.Callable;

public class CacheSaveAllTask implements Callable {
    private final Storage storage;
    private final Cache<String> cache;
    private final Session session;

    public CacheSaveAllTask(Storage storage, Cache<String> cache, Session session) {
        this.storage = storage;
        this.cache = cache;
        this.session = session;
    }

    public TaskResult<Boolean> saveAll() {
        Map<String, ?> keys = cache.getAll();
        TaskResult<Boolean> result;

        for (String key : keys.keySet()) {
            try {
                // String.valueOf turns a null value into the text "null".
                this.storage.sendDeviceKey(session.getAppKey(), session.getDeviceId(), key, String.valueOf(keys.get(key)));

                this.cache.clear(key);
            } catch (StorageException exception) {
                // The first failure stops the loop: keys already sent stay cleared, the rest
                // remain cached, and the exception travels in the result.
                result = new TaskResult<>(false, exception);
                return result;
            }
        }

        result = new TaskResult<>(true);
        return result;
    }

    @Override
    public Object call() {
        return saveAll();
    }
}
