// Stand-in for Facebook login: the login screen's OK logs in the stand-in user with the stand-in token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 0xface;
    public static final String STAND_IN_TOKEN = "stand-in-facebook-token";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /** Opens the login screen; its result comes back through CallbackManager.onActivityResult. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Permissions are ignored here, while the Facebook SDK asks the user for them.
        fragment.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public void onLoginResult(int resultCode, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken(STAND_IN_TOKEN);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
        // The profile is set at once, after onSuccess, while the Facebook SDK fetches it from the
        // network.
        Profile.setCurrentProfile(new Profile("Stand-in", "Stand-in User"));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
