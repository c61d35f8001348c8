/*
 * Holds two shared comparators. COMPARATOR_NOW_LAST_SEEN orders business cards by visibility only.
 * COMPARATOR_CLOSEST_YOUR_BEACONS orders major/minor entries: entries with a detected beacon come
 * first, and among those the immediate-proximity ones lead. Among entries without a beacon, the
 * order is ascending major, then minor.
 */
package mobi.valdalia.beacon;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Utils;

import java.util.Comparator;

import mobi.valdalia.cloud.model.BusinessCardWrapper;

public class BeaconListComparator {

    public static final Comparator<BusinessCardWrapper> COMPARATOR_NOW_LAST_SEEN = new Comparator<BusinessCardWrapper>() {
        @Override
        public int compare(BusinessCardWrapper itemA, BusinessCardWrapper itemB) {

            // Visible cards sort before hidden ones and all other pairs compare equal; example:
            // [hidden, visible] sorts to [visible, hidden].
            if (itemA.isVisible() && !itemB.isVisible()) {
                return -1;
            } else if (!itemA.isVisible() && itemB.isVisible()) {
                return 1;
            }

            return 0;
        }
    };

    public static final Comparator<MajorMinor> COMPARATOR_CLOSEST_YOUR_BEACONS = new Comparator<MajorMinor>() {
        @Override
        public int compare(MajorMinor itemA, MajorMinor itemB) {

            Beacon bA = itemA.getBeacon();
            Beacon bB = itemB.getBeacon();


            // Neither entry has a beacon, so the order is by major, then minor. Example: majors 1
            // and 2 give -1; majors 5 and 5 with minors 3 and 7 give -1; equal pairs give 0. A
            // greater major in A skips this block and falls through to return 1.
            if (bA == null && bB == null) {
                if (itemA.getMajor() <= itemB.getMajor()) {
                    if (itemA.getMajor() < itemB.getMajor()) {
                        return -1;
                    } else {
                        if (itemA.getMinor() <= itemB.getMinor()) {
                            if (itemA.getMinor() < itemB.getMinor()) {
                                return -1;
                            }
                            return 0;
                        }
                        return 1;
                    }
                }
            } else if (bA != null && bB == null) {
                // Only A has a beacon, so A sorts first.
                return -1;
            } else if (bA != null) {
                // Both entries have a beacon here, and only the IMMEDIATE proximity class counts.
                // Example: IMMEDIATE against NEAR gives -1, while NEAR against FAR gives 0.
                if ((Utils.computeProximity(bA) == Utils.Proximity.IMMEDIATE) && (Utils.computeProximity(bB) != Utils.Proximity.IMMEDIATE)) {
                    return -1;
                } else if ((Utils.computeProximity(bA) != Utils.Proximity.IMMEDIATE) && (Utils.computeProximity(bB) == Utils.Proximity.IMMEDIATE)) {
                    return 1;
                }
                return 0;
            }

            // Reached when only B has a beacon, or when neither has one and A's major is greater;
            // A then sorts after B.
            return 1;
        }
    };

}
