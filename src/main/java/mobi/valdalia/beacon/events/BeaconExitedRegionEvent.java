package mobi.valdalia.beacon.events;

import com.estimote.sdk.Region;

/**
 * Carries the region that was left, as given to the constructor.
 */
public class BeaconExitedRegionEvent {

    private Region region;

    public BeaconExitedRegionEvent(Region region) {
        this.region = region;
    }

    public Region getRegion() {
        return region;
    }
}
