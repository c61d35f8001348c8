/*
 * Gives the upload tasks in-memory versions of the two stores they work on. Device holds the
 * stored sessions, each with its own log, issue and crash lists, plus the current session and the
 * cached keys. Remote records whatever reaches it. Both keep package-visible fields that tests and
 * the example read directly once a task has run. Device finds sessions by scanning for a local id,
 * and Remote numbers the sessions it creates in call order.
 */
package com.bugfender.sdk.upload;

import com.bugfender.sdk.internal.core.cache.Cache;
import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.model.NetworkState;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.SessionEntry;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.persistence.SessionDatabase;
import com.bugfender.sdk.internal.core.remote.Storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The host's part of the upload tasks: a device store (sessions, entries, cached keys) and a remote, in memory. */
final class UploadHost {

    /** The sessions and device keys stored on the device. */
    static final class Device implements SessionDatabase, Cache<String> {
        /**
         * Insertion-ordered, so getStoredSessions returns the sessions in the order add stored
         * them; add is the only writer, and it fills all three entry lists.
         */
        final Map<SessionRecord, Map<DataType, List<Object>>> sessions = new LinkedHashMap<>();
        final Map<String, Object> keys = new LinkedHashMap<>();
        final List<SessionRecord> registered = new ArrayList<>();
        /**
         * Must be set before any current-session call, since each of them reads it.
         */
        SessionRecord current;

        SessionRecord add(SessionRecord record, List<?> logs, List<?> issues, List<?> crashes) {
            // All three types get a list, so getEntries and the clear calls always find one for
            // logs, issues and crashes.
            Map<DataType, List<Object>> entries = new EnumMap<>(DataType.class);
            // The lists are copied, so callers may pass immutable lists from Collections and the
            // clear calls can still empty them here.
            entries.put(DataType.LOG_ENTRY, new ArrayList<Object>(logs));
            entries.put(DataType.ISSUE, new ArrayList<Object>(issues));
            entries.put(DataType.CRASHES, new ArrayList<Object>(crashes));
            sessions.put(record, entries);
            return record;
        }

        /**
         * Linear scan by local id that returns null when no stored record has it; the callers use
         * the result at once, so only ids of stored sessions may be passed.
         */
        private SessionRecord find(long localId) {
            for (SessionRecord record : sessions.keySet()) {
                if (record.getLocalId() == localId) {
                    return record;
                }
            }
            return null;
        }

        @Override public List<SessionRecord> getStoredSessions() { return new ArrayList<>(sessions.keySet()); }
        @SuppressWarnings("unchecked")
        @Override public <T> List<T> getEntries(DataType type, SessionRecord record) { return new ArrayList<>((List<T>) sessions.get(record).get(type)); }
        @Override public void updateRemoteId(long localId, long remoteId) { find(localId).setRemoteId(remoteId); }
        @Override public void clearCrashes(long localId) { sessions.get(find(localId)).get(DataType.CRASHES).clear(); }
        @Override public void deleteSession(long localId) { sessions.remove(find(localId)); }
        @Override public SessionRecord getCurrentSession() { return current; }
        @Override public List<?> getCurrentEntries(DataType type) { return getEntries(type, current); }
        @Override public void setCurrentRemoteId(long remoteId) { current.setRemoteId(remoteId); }
        @Override public boolean clearCurrentEntries(DataType type) { sessions.get(current).get(type).clear(); return true; }
        @Override public void register(SessionRecord record) { registered.add(record); }
        @Override public boolean put(String key, Float value) { keys.put(key, value); return true; }
        @Override public boolean put(String key, Integer value) { keys.put(key, value); return true; }
        @Override public boolean put(String key, String value) { keys.put(key, value); return true; }
        @Override public boolean put(String key, Boolean value) { keys.put(key, value); return true; }
        /**
         * True only when the key was present with a non-null value.
         */
        @Override public boolean remove(String key) { return keys.remove(key) != null; }
        @Override public void clear(String key) { keys.remove(key); }
        /**
         * A copy, so a task that removes keys while it walks the result does not disturb the
         * iteration.
         */
        @Override public Map<String, ?> getAll() { return new LinkedHashMap<>(keys); }
    }

    /** The remote store: it numbers the sessions it creates and keeps what it is sent; offline it refuses all. */
    static final class Remote implements Storage {
        /**
         * Keyed by remote session id; an id has a list only once createSession has made it.
         */
        final Map<Long, List<Object>> logs = new LinkedHashMap<>();
        final List<SessionEntry> issues = new ArrayList<>();
        final Map<String, String> deviceKeys = new LinkedHashMap<>();
        final List<String> sessionsSent = new ArrayList<>();
        boolean offline;

        /**
         * Throws before any field changes, so a refused call leaves the remote exactly as it was.
         */
        private void check() {
            if (offline) {
                throw new StorageException("offline");
            }
        }

        @Override public void sendDeviceKey(String appKey, String deviceId, String key, String value) { check(); deviceKeys.put(key, value); }
        /**
         * The id follows the map size: the first call stores key 1 and returns 1, the second
         * stores 2 and returns 2. The returned size always equals the key just added, because
         * nothing here ever removes from logs.
         */
        @Override public long createSession(SessionRecord record) { check(); logs.put(logs.size() + 1L, new ArrayList<>()); return logs.size(); }
        /**
         * The id must come from createSession, because for any other id get returns null.
         */
        @Override public void sendLogs(long remoteSessionId, List<?> entries) { check(); logs.get(remoteSessionId).addAll(entries); }
        @Override public void sendIssue(SessionEntry issue) { check(); issues.add(issue); }
        @Override public NetworkState sendSession(String appKey, Session session) { check(); sessionsSent.add(appKey + "/" + session.getDeviceId()); return NetworkState.CONNECTED; }
    }
}
