// Stand-in for Facebook app events: records nothing remotely, logs the event.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public final class AppEventsLogger {

    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
