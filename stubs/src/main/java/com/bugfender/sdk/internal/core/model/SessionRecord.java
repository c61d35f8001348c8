// Bugfender core (not in the served AAR): a stored session; remote id 0 until it is created remotely.
package com.bugfender.sdk.internal.core.model;

import java.util.Date;

public class SessionRecord {

    private final long localId;
    private final Date startDate;
    private long remoteId;

    public SessionRecord(long localId, long remoteId, Date startDate) {
        this.localId = localId;
        this.remoteId = remoteId;
        this.startDate = startDate;
    }

    public long getLocalId() {
        return localId;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public Date getStartDate() {
        return startDate;
    }
}
