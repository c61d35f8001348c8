/*
 * Defines the one region that all scanning uses, which matches any beacon with this proximity UUID
 * whatever its major and minor. It also lazily creates a single BeaconManager that is shared
 * process-wide.
 */
package mobi.valdalia.beacon;

import android.content.Context;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

public class BeaconProvider {
    public static final String BUSINESS_CARD_PROXIMITY_UUID = "BCBBCBBC-BBCB-BCBB-CBBC-BBCBBCBBCBBC";
    public static final Region BUSINESS_CARD_REGION = new Region("regionId", BUSINESS_CARD_PROXIMITY_UUID,
            null, null);

    private static BeaconManager beaconManager;

    public static BeaconManager getBeaconManager(Context context) {
        if (beaconManager == null) {
            beaconManager = new BeaconManager(context);
        }
        return beaconManager;
    }
}
