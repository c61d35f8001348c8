// Stand-in for Google Play services: hands out the fixed stand-in OAuth token.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String STAND_IN_TOKEN = "stand-in-google-token";

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return STAND_IN_TOKEN;
    }
}
