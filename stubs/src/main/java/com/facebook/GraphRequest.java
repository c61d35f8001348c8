// Stand-in for the Facebook Graph API: "me" answers the requested fields of the stand-in user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final String STAND_IN_USER = "{\"id\":\"stand-in-facebook-id\",\"email\":\"stand-in@example.com\","
            + "\"name\":\"Stand-in User\",\"first_name\":\"Stand-in\",\"last_name\":\"User\","
            + "\"link\":\"https://example.com/stand-in\",\"location\":{\"name\":\"Stand-in City\"},"
            + "\"work\":[{\"position\":{\"name\":\"Stand-in Position\"}}]}";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse("An active access token must be used"));
                    return;
                }
                try {
                    // Unlike the Graph API, nothing is fetched over the network. The answer is
                    // built from the fixed user above and keeps only the requested fields.
                    JSONObject user = new JSONObject(STAND_IN_USER);
                    JSONObject me = new JSONObject();
                    for (String field : parameters.getString("fields", "id,name").split(",")) {
                        if (user.has(field.trim())) {
                            me.put(field.trim(), user.get(field.trim()));
                        }
                    }
                    callback.onCompleted(me, new GraphResponse(null));
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(e.getMessage()));
                }
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
