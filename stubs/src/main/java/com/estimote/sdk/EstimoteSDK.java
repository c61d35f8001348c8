// Stand-in for Estimote: the stand-in device needs no cloud credentials.
package com.estimote.sdk;

import android.content.Context;

public final class EstimoteSDK {

    public static void initialize(Context context, String appId, String appToken) {
    }
}
