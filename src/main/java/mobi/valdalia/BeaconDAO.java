/*
 * Keeps a table of seen beacons, each a major/minor pair with the time it was last written, and
 * answers whether any beacon in a scan has not been seen lately. There is one process-wide
 * instance. Every query method first gets a DatabaseClient through openDbOrThrowException, which
 * turns any failure into a SQLiteCheckedException. Writers stamp the current time, and readers
 * compare stamps against a two-day window. So isAnyNewBeacon depends on insertOrReplaceBeacons
 * having refreshed the stamps of beacons already reported.
 */
package mobi.valdalia;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.evririo.android.library.database.DatabaseClient;
import com.evririo.android.library.database.SQLQuery;
import com.evririo.android.library.log.Logger;
import com.estimote.sdk.Beacon;

import java.util.List;

import mobi.valdalia.beacon.BeaconToMajorMinorMapper;
import mobi.valdalia.beacon.MajorMinor;

public class BeaconDAO {

    private static BeaconDAO instance;

    /**
     * 1000*60*60*24*2 = 172,800,000 ms, which still fits in an int, so the subtraction from a long
     * timestamp below cannot overflow.
     */
    private final int TIME_PERIOD = 1000 * 60 * 60 * 24 * 2; //two days
    private final Context context;

    private BeaconDAO(Context context) {
        this.context = context;
    }

    public static synchronized BeaconDAO getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton does not keep an Activity alive.
            // Only the first caller's context is used, and later arguments are ignored.
            instance = new BeaconDAO(context.getApplicationContext());
        }
        return instance;
    }

    private synchronized DatabaseClient openDbOrThrowException() throws SQLiteException, SQLiteCheckedException {
        try {
            return DatabaseClient.init(context);
        } catch (Exception e) {
            // Only the stack trace is carried over. The original exception's type and message are
            // not kept in the thrown exception.
            SQLiteCheckedException ex = new SQLiteCheckedException();
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    public synchronized List<MajorMinor> getBeaconsList() throws SQLiteCheckedException {
        DatabaseClient client = openDbOrThrowException();

        // Selects rows stamped strictly after now minus two days. Older rows stay in the table but
        // are not returned.
        long timestamp = System.currentTimeMillis() - TIME_PERIOD;
        final SQLQuery query = new SQLQuery("SELECT * FROM beacons WHERE timestamp" + " > " + timestamp);
        List<MajorMinor> beacons = client.executeQuery(query, MajorMinor.class);
        return beacons;
    }

    public synchronized void insertOrReplaceBeacons(List<MajorMinor> majorMinorList) throws SQLiteCheckedException {
        DatabaseClient client = openDbOrThrowException();

        try {
            client.beginTransaction();
            for (MajorMinor item : majorMinorList) {
                // Each item is looked up first and then either inserted or re-stamped, so one pair
                // never gets a second row. Each write takes its own currentTimeMillis.
                if (!isBeaconSaved(item)) {
                    SQLQuery query = new SQLQuery("INSERT INTO beacons (major, minor,timestamp)"
                            + " VALUES (" + item.major + ", " + item.minor + ", "
                            + System.currentTimeMillis() + ")");
                    client.execute(query);
                } else {
                    SQLQuery query = new SQLQuery("UPDATE beacons SET timestamp=" + System
                            .currentTimeMillis() + " WHERE major=" + item.major + " AND minor=" + item.minor);
                    client.execute(query);
                }
            }
            client.commitTransaction();
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            client.rollbackTransaction();
        }
    }

    public synchronized boolean isBeaconSaved(MajorMinor majorMinor) throws SQLiteCheckedException {
        DatabaseClient client = openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT COUNT(*) FROM beacons WHERE major="
                + majorMinor.major + " AND minor=" + majorMinor.minor);
        Integer count = client.executeCount(query);
        return count > 0;
    }


    public synchronized boolean isBeaconLastSeen(MajorMinor majorMinor, long lastSeenTime) throws SQLiteCheckedException {
        DatabaseClient client = openDbOrThrowException();

        // Counts only rows for this pair whose stamp is strictly greater than lastSeenTime.
        SQLQuery query = new SQLQuery("SELECT COUNT(*) FROM beacons WHERE major="
                + majorMinor.major + " AND minor=" + majorMinor.minor+" AND timestamp" + " > " + lastSeenTime);
        Integer count = client.executeCount(query);
        Logger.i("Saved beacons count: " + count);
        return count > 0;
    }

    /**
     * Returns true at the first beacon with no row stamped in the last two days, and returns false
     * for an empty list. This method is not synchronized itself, but each lookup it makes is.
     */
    public boolean isAnyNewBeacon(List<Beacon> beacons) throws SQLiteCheckedException {
        long timestamp = System.currentTimeMillis() - TIME_PERIOD; //two days
        for (Beacon beacon : beacons) {
            MajorMinor item = BeaconToMajorMinorMapper.toMajorMinor(beacon);
            if (!isBeaconLastSeen(item, timestamp)) {
                return true;
            }
        }
        return false;
    }
}
