// Stand-in for the Facebook SDK: tells of changes of the current Profile; tracks from creation on.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {

    static final List<ProfileTracker> TRACKING = new ArrayList<>();

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }
}
