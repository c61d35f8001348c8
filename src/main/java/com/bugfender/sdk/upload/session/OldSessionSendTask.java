/*
 * Flushes every stored session to the server and removes it locally. For each session it deletes
 * ones with no logs, issues or crashes, creates the session remotely if needed, and discards
 * sessions started 30 or more days ago. It then sends issues, logs and crashes, the last through
 * the shared CrashReportSendTask, before deleting the session. Any exception ends the whole run
 * with a false result.
 */
package com.bugfender.sdk.upload.session;

import android.util.Log;

import com.bugfender.sdk.internal.core.exceptions.storage.NonFatalStorageException;
import com.bugfender.sdk.internal.core.model.SessionEntry;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.model.SessionReference;
import com.bugfender.sdk.internal.core.remote.Storage;
import com.bugfender.sdk.internal.core.remote.http.exceptions.NetworkException;
import com.bugfender.sdk.internal.core.persistence.SessionDatabase;
import com.bugfender.sdk.upload.crash.CrashReportSendTask;
import com.bugfender.sdk.internal.core.upload.task.TaskResult;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class OldSessionSendTask implements Callable {
    private final Storage storage;
    private final SessionDatabase sessionDatabase;
    private final String appId;
    /**
     * Its sendCrashList handles the crash part of each session.
     */
    private final CrashReportSendTask crashSender;

    public OldSessionSendTask(Storage storage, SessionDatabase sessionDatabase, String appId, CrashReportSendTask crashSender) {
        this.storage = storage;
        this.sessionDatabase = sessionDatabase;
        this.appId = appId;
        this.crashSender = crashSender;
    }

    public TaskResult<Boolean> sendOldSessions() {
        List<SessionRecord> records = sessionDatabase.getStoredSessions();

        TaskResult<Boolean> result;
        try {

            for (SessionRecord record : records) {
                List logEntries = sessionDatabase.getEntries(SessionDatabase.DataType.LOG_ENTRY, record);
                List<SessionEntry> issueEntries = sessionDatabase.getEntries(SessionDatabase.DataType.ISSUE, record);
                List<String> crashEntries = sessionDatabase.getEntries(SessionDatabase.DataType.CRASHES, record);

                if (logEntries.isEmpty() && issueEntries.isEmpty() && crashEntries.isEmpty()) {
                    this.sessionDatabase.deleteSession(record.getLocalId());
                    continue;
                }

                // Create the session remotely if it doesn't exist yet
                if (record.getRemoteId() <= 0L) {
                    // Runs before the age check, so a session older than 30 days still gets a
                    // remote id before it is deleted.
                    long id = this.storage.createSession(record);
                    record.setRemoteId(id);
                    this.sessionDatabase.updateRemoteId(record.getLocalId(), id);
                }

                // Check the session is recent
                long thirtyDays = TimeUnit.DAYS.toMillis(30);
                Date currentDate = new Date();
                Date sessionDate = record.getStartDate();
                // 30 days is 2,592,000,000 ms, so a session that started 31 days ago is deleted
                // without sending anything.
                if (currentDate.getTime() - sessionDate.getTime() >= thirtyDays) {
                    this.sessionDatabase.deleteSession(record.getLocalId());
                    continue;
                }

                // Add the issues
                if (!issueEntries.isEmpty()) {
                    for (SessionEntry issueEntry : issueEntries) {
                        // Each stored issue is pointed at the remote session and given appId as
                        // its reference before upload.
                        issueEntry.setSessionId(record.getRemoteId());
                        issueEntry.setReference(new SessionReference(appId));
                        this.storage.sendIssue(issueEntry);
                    }
                }

                // Add the log entries
                if (!logEntries.isEmpty()) {
                    this.storage.sendLogs(record.getRemoteId(), logEntries);
                }

                // Add the crashes
                if (!crashEntries.isEmpty()) {
                    // The record already has a remote id here, so sendCrashList skips session
                    // creation. Its returned result is not read; only a thrown exception stops the
                    // loop.
                    crashSender.sendCrashList(record, crashEntries);
                }

                // Everything was okay, so remove them
                this.sessionDatabase.deleteSession(record.getLocalId());
            }

            result = new TaskResult<>(true);
        } catch (Exception e) {
            // Sessions handled before the failure are already deleted; the failing one and later
            // ones stay stored. Network and non-fatal storage errors only get this log line.
            Log.e("Bugfender SDK", "There was a problem sending the old sessions.");
            if (!(e instanceof NonFatalStorageException) && !(e instanceof NetworkException)) {
                e.printStackTrace();
            }

            result = new TaskResult<>(false, e);
        }

        return result;
    }

    @Override
    public Object call() {
        return sendOldSessions();
    }
}
