/*
 * Converts scanned beacons into MajorMinor pairs in input order, with one entry per beacon, so
 * duplicates remain. The proximity UUID and the other beacon fields are dropped.
 */
package mobi.valdalia.beacon;

import android.support.annotation.NonNull;

import com.estimote.sdk.Beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconToMajorMinorMapper {

    public static @NonNull
    List<MajorMinor> toMajorMinorList(List<Beacon> beacons) {
        final List<MajorMinor> list = new ArrayList<>(beacons.size());
        for (Beacon beacon : beacons) {
            list.add(toMajorMinor(beacon));
        }
        return list;
    }

    public static MajorMinor toMajorMinor(@NonNull Beacon beacon) {
        return new MajorMinor(beacon.getMajor(), beacon.getMinor());
    }
}
