/*
 * Registers one session record through the session database and reports whether it worked; call
 * delegates to register.
 */
package com.bugfender.sdk.upload.task;

import android.util.Log;

import com.bugfender.sdk.internal.core.exceptions.storage.api.ApiException;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.persistence.SessionDatabase;

import java.util.concurrent.Callable;

public class RegisterTask implements Callable {
    private final SessionDatabase uploader;
    private final SessionRecord record;

    public RegisterTask(SessionDatabase uploader, SessionRecord record) {
        this.uploader = uploader;
        this.record = record;
    }

    public Boolean register() {
        Boolean registered;

        try {
            this.uploader.register(record);
            registered = true;
        } catch (ApiException e) {
            // An ApiException is logged with its message and mapped to false. Other exceptions
            // from register are not caught and reach the caller of call.
            Log.e("Bugfender SDK", e.getMessage());
            registered = false;
        }

        return registered;
    }

    @Override
    public Object call() {
        return register();
    }
}
