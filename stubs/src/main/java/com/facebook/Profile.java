// Stand-in for the Facebook SDK: the logged-in user's profile; changes reach the started ProfileTrackers.
package com.facebook;

import java.util.ArrayList;

public final class Profile {

    private static Profile currentProfile;

    private final String firstName;
    private final String name;

    public Profile(String firstName, String name) {
        this.firstName = firstName;
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        currentProfile = profile;
        // A change here means a different object, while the Facebook SDK compares profiles by
        // value.
        if (old != profile) {
            for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.TRACKING)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }
}
