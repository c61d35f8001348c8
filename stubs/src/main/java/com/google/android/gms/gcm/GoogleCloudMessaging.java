// Stand-in for Google Cloud Messaging: registration answers the fixed stand-in token.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String STAND_IN_TOKEN = "stand-in-gcm-token";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return STAND_IN_TOKEN;
    }
}
