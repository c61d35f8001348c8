/*
 * String constants for a record's sync status: not synced, in sync, synced or in conflict.
 */
package mobi.valdalia.cloud.model;

public class SyncStates {

    public static final String SYNC_STATUS_NOT_SYNCED = "NOT_SYNCED";
    public static final String SYNC_STATUS_IN_SYNC = "IN_SYNC";
    public static final String SYNC_STATUS_SYNCED = "SYNCED";
    public static final String SYNC_STATUS_CONFLICT = "CONFLICT";
}
