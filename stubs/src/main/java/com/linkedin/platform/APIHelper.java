// Stand-in for the LinkedIn REST API: a request with a valid session answers the stand-in profile.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private static final String STAND_IN_PROFILE = "{\"id\":\"stand-in-linkedin-id\",\"firstName\":\"Stand-in\","
            + "\"lastName\":\"User\",\"emailAddress\":\"stand-in@example.com\",\"headline\":\"Stand-in Position\","
            + "\"publicProfileUrl\":\"https://example.com/stand-in\"}";

    private static final APIHelper INSTANCE = new APIHelper();

    public static APIHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void getRequest(final Context context, String url, final ApiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!LISessionManager.getInstance(context).getSession().isValid()) {
                    listener.onApiError(new LIApiError("no valid session"));
                    return;
                }
                try {
                    // The url is ignored. Every request with a valid session gets the fixed
                    // profile, while LinkedIn's API fetches the url's resource.
                    listener.onApiSuccess(new ApiResponse(new JSONObject(STAND_IN_PROFILE)));
                } catch (JSONException e) {
                    listener.onApiError(new LIApiError(e.getMessage()));
                }
            }
        });
    }
}
