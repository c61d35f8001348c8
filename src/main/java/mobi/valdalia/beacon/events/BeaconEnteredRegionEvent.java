/*
 * Carries a region and the beacons found when that region was entered, as given to the
 * constructor.
 */
package mobi.valdalia.beacon.events;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;

import java.util.List;

public class BeaconEnteredRegionEvent {

    private final Region region;
    private final List<Beacon> beacons;

    public BeaconEnteredRegionEvent(Region region, List<Beacon> beacons) {
        this.region = region;
        this.beacons = beacons;
    }

    public Region getRegion() {
        return region;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }
}
