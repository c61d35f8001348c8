// Stand-in for Estimote: a region of beacons; a null UUID, major or minor matches any.
package com.estimote.sdk;

public class Region {

    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    boolean contains(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.proximityUUID))
                && (major == null || major == beacon.major)
                && (minor == null || minor == beacon.minor);
    }
}
