// Bugfender core (not in the served AAR): the remote store sessions, logs and issues are sent to.
package com.bugfender.sdk.internal.core.remote;

import com.bugfender.sdk.internal.core.model.NetworkState;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.SessionEntry;
import com.bugfender.sdk.internal.core.model.SessionRecord;

import java.util.List;

public interface Storage {

    void sendDeviceKey(String appKey, String deviceId, String key, String value);

    long createSession(SessionRecord record);

    void sendLogs(long remoteSessionId, List<?> entries);

    void sendIssue(SessionEntry issue);

    NetworkState sendSession(String appKey, Session session);
}
