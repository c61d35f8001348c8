/*
 * Uploads the current session's pending log entries. sendLogs reads the current session and its
 * log entries, creates the session remotely when it has no remote id yet, sends all entries in one
 * call and then clears them locally; call delegates to it. Every failure is turned into a false
 * result carrying the exception rather than thrown.
 */
package com.bugfender.sdk.upload.session;

import com.bugfender.sdk.internal.core.exceptions.storage.NonFatalStorageException;
import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.remote.Storage;
import com.bugfender.sdk.internal.core.remote.http.exceptions.NetworkException;
import com.bugfender.sdk.internal.core.persistence.SessionDatabase;
import com.bugfender.sdk.internal.core.upload.task.TaskResult;

import java.util.List;
import java.util.concurrent.Callable;

public class LogEntrySendTask implements Callable {
    private final SessionDatabase sessionDatabase;
    private final Storage storage;

    public LogEntrySendTask(SessionDatabase sessionDatabase, Storage storage) {
        this.sessionDatabase = sessionDatabase;
        this.storage = storage;
    }

    public TaskResult<Boolean> sendLogs() {
        TaskResult<Boolean> result;
        try {

            // Check if there are local sessions to be sent
            SessionRecord record = sessionDatabase.getCurrentSession();
            List logEntries = sessionDatabase.getCurrentEntries(SessionDatabase.DataType.LOG_ENTRY);

            if (record.getRemoteId() <= 0L) {
                // Save the session if it doesn't exist remotely and continue
                try {
                    long remoteSessionId = this.storage.createSession(record);
                    record.setRemoteId(remoteSessionId);
                    this.sessionDatabase.setCurrentRemoteId(remoteSessionId);
                } catch (StorageException e) {
                    // Non-fatal storage errors are returned without a stack trace; other ones are
                    // also printed.
                    if (!(e instanceof NonFatalStorageException)) {
                        e.printStackTrace();
                    }
                    return new TaskResult<>(false, e);
                }
            }

            if (logEntries.size() > 0) {
                try {

                    // Save all the entries
                    this.storage.sendLogs(record.getRemoteId(), logEntries);
                    // Entries are cleared only after sendLogs returns, and the result is true only
                    // if the database confirms the delete.
                    boolean deleteConfirmed = this.sessionDatabase.clearCurrentEntries(SessionDatabase.DataType.LOG_ENTRY);

                    result = new TaskResult<>(deleteConfirmed);
                } catch (StorageException e) {
                    if (!(e instanceof NonFatalStorageException)) {
                        e.printStackTrace();
                    }
                    result = new TaskResult<>(false, e);
                }
            } else {
                // With no entries, the task still counts as a success once the remote session
                // exists.
                result = new TaskResult<>(true);
            }
        } catch (Throwable e) {
            // Catches anything else thrown above, such as from the database reads; network and
            // non-fatal storage errors are not printed.
            if (!(e instanceof NonFatalStorageException) && !(e instanceof NetworkException)) {
                e.printStackTrace();
            }

            result = new TaskResult<>(false, e);
        }

        return result;
    }

    @Override
    public Object call() {
        return sendLogs();
    }
}
