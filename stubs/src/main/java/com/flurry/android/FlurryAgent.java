// Stand-in for Flurry analytics: records nothing remotely, logs the session and event names.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Ignores the key and sends nothing, while Flurry reports sessions to its servers.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void logEvent(String eventName, boolean timed) {
        Log.d(TAG, "event " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "event " + eventName + " " + parameters);
    }

    public static class Builder {

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
