/*
 * Identifies a beacon by its major and minor numbers and carries an optional name. The transient
 * fields hold runtime state (beacon id, last seen beacon, visibility, timestamp) that serializers
 * honouring the keyword skip.
 */
package mobi.valdalia.beacon;

import com.estimote.sdk.Beacon;

public class MajorMinor {
    private String name;
    public int major;
    public int minor;
    /**
     * Runtime-only state: not part of equals or hashCode, so two entries for the same beacon
     * compare equal whatever their visibility or timestamp.
     */
    private transient int beaconId;
    private transient Beacon beacon;
    private transient boolean visible;
    private transient long timestamp;

    public MajorMinor() {

    }

    public MajorMinor(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a plain MajorMinor even
        // when its numbers match.
        if (o == null || getClass() != o.getClass()) return false;

        MajorMinor item = (MajorMinor) o;

        // Identity rests only on major and minor; name and all transient fields are ignored.
        if (major != item.major) return false;
        return minor == item.minor;

    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same two fields: major 1 and minor 2 give 31 * 1 + 2 = 33.
        int result = major;
        result = 31 * result + minor;
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
