/*
 * Uploads stored crash reports for every saved session. sendCrashes, the entry point for call,
 * walks the stored sessions and hands each session's crash list to sendCrashList. sendCrashList
 * makes sure the session has a remote id, turns each crash JSON string into a log line plus an
 * issue that share one UUID, and then clears that session's crashes from the database.
 * sendCrashList is public and is also used on its own for a single session.
 */
package com.bugfender.sdk.upload.crash;

import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.util.UuidFactory;
import com.bugfender.sdk.internal.core.util.device.DeviceInfo;
import com.bugfender.sdk.internal.core.model.IssueEntry;
import com.bugfender.sdk.internal.core.model.NetworkState;
import com.bugfender.sdk.internal.core.model.SessionEntry;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.model.SessionReference;
import com.bugfender.sdk.internal.core.remote.Storage;
import com.bugfender.sdk.internal.core.persistence.SessionDatabase;
import com.bugfender.sdk.internal.core.upload.task.TaskResult;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportSendTask implements Callable {

    private final SessionDatabase sessionDatabase;
    private final Storage storage;
    /**
     * Passed as the reference of every crash issue, not as the remote session id.
     */
    private final String sessionId;
    private final NetworkState networkState;
    private final DeviceInfo deviceInfo;

    public CrashReportSendTask(SessionDatabase sessionDatabase, Storage storage, String sessionId, DeviceInfo deviceInfo, NetworkState networkState) {
        this.sessionDatabase = sessionDatabase;
        this.storage = storage;
        this.sessionId = sessionId;
        this.networkState = networkState;
        this.deviceInfo = deviceInfo;
    }


    public TaskResult<Boolean> sendCrashes() throws JSONException {
        TaskResult<Boolean> result;
        // When offline nothing is read or sent, and the result is false with no exception.
        if (networkState.isConnected()) {
            List<SessionRecord> records = sessionDatabase.getStoredSessions();
            for (SessionRecord record : records) {
                List<String> crashes = sessionDatabase.getEntries(SessionDatabase.DataType.CRASHES, record);
                result = sendCrashList(record, crashes);
                // Stops at the first session whose crash list fails, so later sessions keep their
                // crashes.
                if (!result.getValue()) {
                    return result;
                }
            }

            result = new TaskResult<>(true);
        } else {
            result = new TaskResult<>(false);
        }
        return result;
    }

    public TaskResult<Boolean> sendCrashList(SessionRecord record, List<String> crashes) throws JSONException {
        // Save crashes
        if (crashes.size() > 0) {
            // A remote id of zero or below means the session was never created remotely; the new
            // id is stored both on the record and in the database so later uploads reuse it.
            if (record.getRemoteId() <= 0L) {
                try {
                    long remoteSessionId = this.storage.createSession(record);
                    record.setRemoteId(remoteSessionId);
                    this.sessionDatabase.updateRemoteId(record.getLocalId(), remoteSessionId);
                } catch (StorageException e) {
                    return new TaskResult<>(false, e);
                }
            }

            // Save each issue
            for (String crash : crashes) {
                JSONObject crashObject = new JSONObject(crash);
                // Missing fields fall back to defaults: {"message":"x"} gives title "Crash
                // Report", raw "{}", stack trace "x" and the current time as date. A string that
                // is not JSON throws JSONException out of the method.
                String title = crashObject.optString("title", "Crash Report");
                String rawText = crashObject.optString("raw", "{}");
                String stackTrace = crashObject.optString("message", "");
                long date = crashObject.optLong("date", new Date().getTime());

                // The same UUID goes into the log line's text and onto the issue, which ties the
                // two together.
                UUID crashUuid = UuidFactory.create(deviceInfo.getIdentifier());

                long crashId = record.getRemoteId();

                IssueEntry newIssue = new IssueEntry.Builder()
                        .level(IssueEntry.Kind.D.value())
                        .tag("bf_issue")
                        .text(crashUuid.toString())
                        .date(new Date(date))
                        .build();

                // Exceptions from sendLogs or sendIssue are not caught here and leave the method
                // before clearCrashes runs.
                this.storage.sendLogs(crashId, Collections.singletonList(newIssue));

                SessionEntry newCrashEntry = SessionEntry.builder()
                        .uuid(crashUuid)
                        .title(title)
                        .rawData(rawText)
                        .message(stackTrace)
                        .sessionId(crashId)
                        .reference(new SessionReference(sessionId))
                        .type("crash")
                        .build();

                this.storage.sendIssue(newCrashEntry);
            }

            // Cleared only once every crash of the record is sent; a failure keeps them all stored.
            sessionDatabase.clearCrashes(record.getLocalId());
        }

        return new TaskResult<>(true);
    }

    @Override
    public Object call() throws JSONException {
        return sendCrashes();
    }
}
