// Stand-in for LinkedIn sign-in: the sign-in screen's OK opens a session with the stand-in token.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    public static final int REQUEST_CODE = 3672;
    public static final String STAND_IN_TOKEN = "stand-in-linkedin-token";

    private static LISessionManager instance;

    private LISession session = new LISession(null);
    private AuthListener authListener;

    public static LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public LISession getSession() {
        return session;
    }

    /** Opens the sign-in screen; its result comes back through onActivityResult. */
    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        authListener = listener;
        // The scope and the store dialog flag are ignored, and no check is made that the LinkedIn
        // app is present.
        activity.startActivityForResult(new Intent("com.linkedin.android.auth.AUTHORIZE_APP"), REQUEST_CODE);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || authListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Ignores data, so any OK opens a session with the fixed token.
            session = new LISession(new AccessToken(STAND_IN_TOKEN));
            authListener.onAuthSuccess();
        } else {
            authListener.onAuthError(new LIAuthError("user cancelled"));
        }
    }

    public void clearSession() {
        session = new LISession(null);
    }
}
