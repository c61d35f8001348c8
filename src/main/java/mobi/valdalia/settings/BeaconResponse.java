/*
 * Response that carries a list of MajorMinor beacons; the list stays null until setBeacons is
 * called.
 */
package mobi.valdalia.settings;

import com.evririo.android.library.network.Response;

import java.util.List;

import mobi.valdalia.beacon.MajorMinor;

public class BeaconResponse extends Response {

    private List<MajorMinor> beacons;

    public List<MajorMinor> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<MajorMinor> beacons) {
        this.beacons = beacons;
    }

}
