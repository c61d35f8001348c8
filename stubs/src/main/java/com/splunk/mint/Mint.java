// Stand-in for Splunk Mint crash reporting: records nothing remotely, logs the events and exceptions.
package com.splunk.mint;

import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    public static void logEvent(String event, MintLogLevel level) {
        Log.d(TAG, level + " " + event);
    }

    public static void logException(Exception exception) {
        Log.w(TAG, exception);
    }

    public static void flush() {
    }
}
