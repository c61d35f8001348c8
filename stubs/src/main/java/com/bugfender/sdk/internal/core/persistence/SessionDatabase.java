// Bugfender core (not in the served AAR): the sessions and their entries stored on the device.
package com.bugfender.sdk.internal.core.persistence;

import com.bugfender.sdk.internal.core.exceptions.storage.api.ApiException;
import com.bugfender.sdk.internal.core.model.SessionRecord;

import java.util.List;

public interface SessionDatabase {

    enum DataType { LOG_ENTRY, ISSUE, CRASHES }

    List<SessionRecord> getStoredSessions();

    <T> List<T> getEntries(DataType type, SessionRecord record);

    void updateRemoteId(long localId, long remoteId);

    void clearCrashes(long localId);

    void deleteSession(long localId);

    SessionRecord getCurrentSession();

    List<?> getCurrentEntries(DataType type);

    void setCurrentRemoteId(long remoteId);

    boolean clearCurrentEntries(DataType type);

    void register(SessionRecord record) throws ApiException;
}
