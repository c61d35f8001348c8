/*
 * Signs a user in through Google, Facebook or LinkedIn, turns that provider's profile into one
 * SocialAppUser, and records the account type and an access token. Each public login method first
 * checks for an existing session with that provider. If one exists, the method offers a logout
 * instead of signing in. Google and Facebook results come back through onActivityResult, which the
 * host forwards. LinkedIn reports through its own auth listener. Each successful login ends in
 * onFetchDataSuccess, and failures end in onFailure. The host must also forward its lifecycle
 * calls so the Google client connects and disconnects with the activity. All three flows write to
 * the same user, accountType and accessToken fields, so each newly mapped profile replaces the
 * previous one.
 */
package mobi.valdalia.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.io.IOException;
import java.util.Arrays;

import mobi.valdalia.R;
import mobi.valdalia.model.AccountType;
import mobi.valdalia.model.SocialAppUser;

import org.json.JSONObject;

public class SocialAppsManager {

    /**
     * Read permissions requested by loginWithFb; the Graph fields read after login are set
     * separately in fetchFbProfile.
     */
    private static final String[] FB_PERMISSIONS = { "email", "user_location", "user_work_history" };
    private static final String FB_FIELDS = "id, email, name, first_name, last_name, link, location, work";
    /**
     * Profile request sent by fetchLIProfile; the parenthesized selector names the profile fields
     * the response will contain.
     */
    private static final String LINKED_IN_PROFILE_URL = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,public-profile-url,email-address,headline)";

    /**
     * Request code that onActivityResult uses to recognise the Google sign-in result; any other
     * code is handed to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Scope string passed to GoogleAuthUtil.getToken by GetGoogleTokenTask; the oauth2: prefix
     * marks it as a scope request.
     */
    private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private FragmentActivity activity;
    private SocialAppsListener callback;
    private AccountType accountType;
    /**
     * Written by whichever provider flow mapped a profile most recently; null until then.
     */
    private SocialAppUser user;
    /**
     * Set by the Facebook and LinkedIn auth callbacks and by GetGoogleTokenTask; getAccessToken
     * turns null into an empty string.
     */
    private String accessToken;

    /**
     * Remains null if building it threw in init; loginWithGoogle and the lifecycle methods check
     * for that.
     */
    private GoogleApiClient apiClient;
    private GoogleSignInOptions gso;
    /**
     * Receives Facebook login results only when onActivityResult forwards them here.
     */
    private CallbackManager callbackManager;

    public static SocialAppsManager newInstance(FragmentActivity activity, SocialAppsListener callback){
        return new SocialAppsManager(activity, callback);
    }

    /**
     * Both SDK setups run immediately, so the Google client and the Facebook callback exist before
     * any login method is called.
     */
    private SocialAppsManager(FragmentActivity activity, SocialAppsListener callback){
        this.activity = activity;
        this.callback = callback;
        init();
    }

    /**
     * Only Google and Facebook are prepared here; LinkedIn's session manager is looked up from the
     * application context on each call.
     */
    private void init(){
        // The two Plus scopes requested here are what the Plus person lookup in
        // handleGoogleLoginResult depends on.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(Plus.SCOPE_PLUS_LOGIN)
                .requestScopes(Plus.SCOPE_PLUS_PROFILE)
                .build();
        // A failure while building the client is only printed, which leaves apiClient null so that
        // loginWithGoogle reports a failure instead of crashing.
        try {
            apiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            callback.onFailure(connectionResult.getErrorMessage());
                        }
                    })
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Plus.PeopleApi.loadVisible(apiClient, null);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_PROFILE)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
        } catch (Exception e){e.printStackTrace();}

        callbackManager = CallbackManager.Factory.create();
        // The callback is registered with the shared LoginManager, but results reach it only after
        // onActivityResult passes them to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is stored before the profile fetch, so getAccessToken already returns
                // it when onFetchDataSuccess fires.
                accessToken = loginResult.getAccessToken().getToken();
                if(Profile.getCurrentProfile() == null){
                    ProfileTracker profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile profile, Profile profile2) {
                            Logger.d("facebook - profile changed", profile2.getFirstName());
                            this.stopTracking();
                        }
                    };
                } else {
                    Logger.d("facebook - profile", Profile.getCurrentProfile().getFirstName());
                }

                // The Graph request runs whether or not a profile was cached, because it uses the
                // current access token directly.
                fetchFbProfile();
            }

            @Override
            public void onCancel() {
                // A cancelled login is only logged; the listener receives neither success nor
                // failure.
                Logger.d("Facebook cancel");
            }

            @Override
            public void onError(FacebookException e) {
                callback.onFailure(e.getMessage());
                Logger.e("Error: " + e);
            }
        });
    }

    /**
     * The host must call this from its own onActivityResult. Request code 0 goes to Google
     * sign-in, and every other code goes to the Facebook callback manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("[RESULT] --Code: " + requestCode);
        if(requestCode == RC_SIGN_IN){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleLoginResult(result);
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the stored user came from Google, this asks the user to confirm a logout and does not
     * notify the listener. Otherwise it starts the Google sign-in activity from the fragment, so
     * the result returns through that fragment.
     */
    public void loginWithGoogle(Fragment fragment) {
        if(PropertiesManager.getSocialAppUser(activity) != null
                && PropertiesManager.getSocialAppUser(activity).getAccountType() == AccountType.GOOGLE){
            logoutGoogle(true, false);
        } else if(apiClient == null) {
            callback.onFailure(activity.getString(R.string.social_apps_failure));
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Success needs a successful result, then a connected Plus API, then a non-null current
     * person. If any of these is missing, the generic failure string is reported. When all pass,
     * the user is mapped, and the token task's outcome decides whether success is reported.
     */
    private void handleGoogleLoginResult(GoogleSignInResult result){
        if(result.isSuccess()){
            GoogleSignInAccount acct = result.getSignInAccount();
            Logger.d("Login GOOGLE "
                    + acct.getDisplayName()
                    + " " + acct.getEmail());
            // A successful result needs the Plus API to be connected; the user is built from
            // both the Plus person and the sign-in account.
            if(apiClient.hasConnectedApi(Plus.API)) {
                Person googlePerson = Plus.PeopleApi.getCurrentPerson(apiClient);
                if (googlePerson != null) {
                    // The user and accountType are set before the null check, so a null mapping
                    // still leaves accountType at GOOGLE.
                    user = new SocialAppUser.GOOGLE_TO_USER_MAPPER().map(googlePerson, acct);
                    accountType = AccountType.GOOGLE;
                    // Fetching the token needs the account email and blocks, so it runs on the
                    // thread pool rather than the main thread.
                    if(user != null)
                        new GetGoogleTokenTask(acct.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        callback.onFailure(activity.getString(R.string.social_apps_failure));
                } else {
                    Logger.e("[ERROR] --Person is null!");
                    callback.onFailure(activity.getString(R.string.social_apps_failure));
                }
            } else
                callback.onFailure(activity.getString(R.string.social_apps_failure));
        } else {
            Logger.e("EŁŁOŁ! " + result.getStatus());
            callback.onFailure(activity.getString(R.string.social_apps_failure));
        }
    }

    /**
     * An existing token together with a cached profile that has a name counts as signed in, so the
     * call becomes a confirmed logout without notification. Otherwise the login screen opens from
     * the fragment, and the result comes back through the callback registered in init.
     */
    public void loginWithFb(Fragment fragment){
        if(AccessToken.getCurrentAccessToken() != null
                && Profile.getCurrentProfile() != null && Profile.getCurrentProfile().getName() != null){
            logoutFacebook(true, false);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(
                    fragment,
                    Arrays.asList(FB_PERMISSIONS));
        }
    }

    /**
     * Fires on the first profile change and stops tracking inside the handler, so it runs only
     * once. It then stores the new profile as current and fetches the Graph profile.
     */
    private void startTrackingFbProfile(){
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                this.stopTracking();
                Logger.d("[FACEBOOK PROFILE TRACKER] --Current Profile changed");
                Profile.setCurrentProfile(currentProfile);
                fetchFbProfile();
            }
        };
        profileTracker.startTracking();
    }

    /**
     * Requests the signed-in user's own record with the current access token. The completion
     * callback maps the returned JSON into the user and then notifies the listener.
     */
    private void fetchFbProfile(){
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Logger.d("Facebook error: " + response.getError());
                Logger.d("[FACEBOOK GRAPH] --Success");
                user = new SocialAppUser.FACEBOOK_TO_USER_MAPPER().map(object);
                accountType = AccountType.FACEBOOK;
                Logger.d("User: " + user);
                if(user != null)
                    callback.onFetchDataSuccess();
                else
                    callback.onFailure(activity.getString(R.string.social_apps_failure));
            }
        });
        Bundle parameters = new Bundle();
        // This field list is the same text as FB_FIELDS.
        parameters.putString("fields", "id, email, name, first_name, last_name, link, location, work");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A valid LinkedIn session means the user is already signed in, so this offers a logout
     * without notification. Otherwise it starts authentication with the basic profile and email
     * scopes.
     */
    public void loginWithLI() {
        if(LISessionManager.getInstance(activity.getApplicationContext()).getSession().isValid())
            logoutLinkedIn(true, false);
        else {
            LISessionManager.getInstance(activity.getApplicationContext()).init(activity,
                    Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS),
                    new AuthListener() {
                        @Override
                        public void onAuthSuccess() {
                            Logger.d("[LINKED_IN AUTH] --Success");
                            // The token is read back from the session the SDK has just
                            // established, and only then is the profile requested.
                            accessToken = LISessionManager.getInstance(activity.getApplicationContext())
                                    .getSession()
                                    .getAccessToken()
                                    .getValue();
                            fetchLIProfile();
                        }

                        @Override
                        public void onAuthError(LIAuthError liAuthError) {
                            Logger.d("[LINKED_IN AUTH] --Error");
                            callback.onFailure(activity.getString(R.string.social_apps_failure));
                        }
                    }, true);
        }
    }

    /**
     * Sends an authenticated GET to the profile URL. Success maps the JSON response and sets
     * accountType to LINKED_IN. An error passes the SDK's message straight to the listener.
     */
    private void fetchLIProfile(){
        APIHelper apiHelper = APIHelper.getInstance(activity.getApplicationContext());
        apiHelper.getRequest(activity, LINKED_IN_PROFILE_URL, new ApiListener() {

            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                Logger.d("[LINKED_IN API] --Success");
                JSONObject linkedInResponse = apiResponse.getResponseDataAsJson();
                user = new SocialAppUser.LINKED_IN_TO_USER_MAPPER().map(linkedInResponse);
                accountType = AccountType.LINKED_IN;
                if(user != null)
                    callback.onFetchDataSuccess();
                else
                    callback.onFailure(activity.getString(R.string.social_apps_failure));
            }

            @Override
            public void onApiError(LIApiError liApiError) {
                Logger.e("[LINKED_IN API] --Error");
                callback.onFailure(liApiError.getMessage());
            }
        });
    }

    /**
     * askForLogout shows a confirmation dialog first, and notifyCallback decides whether onLogout
     * fires. A null account type returns without any callback.
     */
    public void socialLogout(AccountType accountType, boolean askForLogout, boolean notifyCallback){
        if(accountType == null)
            return;
        switch (accountType){
            case GOOGLE:
                logoutGoogle(askForLogout, notifyCallback);
                break;
            case FACEBOOK:
                logoutFacebook(askForLogout, notifyCallback);
                break;
            case LINKED_IN:
                logoutLinkedIn(askForLogout, notifyCallback);
                break;
        }
    }

    /**
     * The dialog is shown only while the client is connected. When the client is null or
     * disconnected, the logout is attempted at once, and tryGoogleLogout catches any exception
     * that follows.
     */
    private void logoutGoogle(boolean askForLogout, final boolean notifyCallback){
        if(apiClient != null && apiClient.isConnected()){
            final String logout = activity.getString(R.string.alert_button_yes);
            final String cancel = activity.getString(R.string.alert_button_no);
            final String message = activity.getString(R.string.alert_confirm_logout);
            if(askForLogout){
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tryGoogleLogout(notifyCallback);
                            }
                        })
                        .setNegativeButton(cancel, null);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            } else
                tryGoogleLogout(notifyCallback);
        } else
            tryGoogleLogout(notifyCallback);
    }

    /**
     * Clears the default account, then revokes access and disconnects. onLogout fires only when
     * revocation succeeds and notifyCallback is true. If either call throws, the error is printed
     * and onLogout still fires when requested.
     */
    private void tryGoogleLogout(final boolean notifyCallback){
        try {
            Plus.AccountApi.clearDefaultAccount(apiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(apiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if(status.isSuccess() && notifyCallback)
                                callback.onLogout();
                        }
                    });
        } catch (Exception e){
            e.printStackTrace();
            if(notifyCallback)
                callback.onLogout();
        }
    }

    private void logoutFacebook(boolean askForLogout, final boolean notifyCallback){
        if(askForLogout){
            // The current profile's name is substituted into the confirmation text, so this path
            // reads the cached profile.
            String userName = Profile.getCurrentProfile().getName();
            final String logout = activity.getString(R.string.alert_button_yes);
            final String cancel = activity.getString(R.string.alert_button_no);
            String message = String.format(activity.getString(R.string.alert_confirm_logout_with_name), userName);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // logOut is called only after the user confirms; then onLogout fires
                            // if requested.
                            LoginManager.getInstance().logOut();
                            if(notifyCallback)
                                callback.onLogout();
                        }
                    })
                    .setNegativeButton(cancel, null);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } else {
            LoginManager.getInstance().logOut();
            if(notifyCallback)
                callback.onLogout();
        }
    }

    private void logoutLinkedIn(boolean askForLogout, final boolean notifyCallback){
        if(askForLogout){
            final String logout = activity.getString(R.string.alert_button_yes);
            final String cancel = activity.getString(R.string.alert_button_no);
            String message = activity.getString(R.string.alert_confirm_logout);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the session makes the next loginWithLI see an invalid
                            // session and start authentication again.
                            LISessionManager.getInstance(activity.getApplicationContext()).clearSession();
                            if(notifyCallback)
                                callback.onLogout();
                        }
                    })
                    .setNegativeButton(cancel, null);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } else {
            LISessionManager.getInstance(activity.getApplicationContext()).clearSession();
            if(notifyCallback)
                callback.onLogout();
        }
    }

    /**
     * onStart and onResume both connect only when the client exists and is not yet connected, so
     * calling them repeatedly does not reconnect.
     */
    public void onStart(){
        if(apiClient != null && !apiClient.isConnected())
            apiClient.connect();
    }

    public void onResume(){
        if(apiClient != null && !apiClient.isConnected())
            apiClient.connect();
    }

    /**
     * Disconnecting on pause means the client is connected only between onResume and onPause.
     */
    public void onPause(){
        if(apiClient != null && apiClient.isConnected())
            apiClient.disconnect();
    }

    /**
     * Auto-management is released, and the client disconnected, only if the client is still
     * connected at this point.
     */
    public void onStop(){
        if(apiClient != null && apiClient.isConnected()){
            apiClient.stopAutoManage(activity);
            apiClient.disconnect();
        }
    }

    /**
     * Returns an empty string rather than null until a provider has supplied a token.
     */
    public String getAccessToken(){
        return accessToken != null ? accessToken : "";
    }

    public AccountType getAccountType(){
        return accountType;
    }

    public SocialAppUser getUser(){
        return user;
    }

    /**
     * Fetches the Google OAuth token off the main thread, then reports success or failure from
     * onPostExecute on the main thread.
     */
    private class GetGoogleTokenTask extends AsyncTask<Void, Void, Void> {

        String email;
        // Set when the token request fails; reported on the main thread
        boolean failed;

        public GetGoogleTokenTask(String email){
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this throws IOException or GoogleAuthException, accessToken keeps its
                // previous value and failed is set instead.
                accessToken = GoogleAuthUtil.getToken(activity, email, GOOGLE_SCOPE);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } catch (GoogleAuthException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Success is reported only after the token attempt finishes, so the listener never
            // sees a Google success before the token is stored.
            if(failed)
                callback.onFailure(activity.getString(R.string.social_apps_failure));
            else
                callback.onFetchDataSuccess();
        }
    }

    /**
     * Each login ends in onFetchDataSuccess or onFailure, unless the user cancels a Facebook
     * login. onLogout fires only for logouts made with notifyCallback true.
     */
    interface SocialAppsListener {
        void onFetchDataSuccess();
        void onLogout();
        void onFailure(String errorMessage);
    }

    /**
     * Adapter for callers that only care about logout: it ignores fetch success and failure and
     * forwards onLogout to onSocialLogoutSuccess.
     */
    static abstract class SimpleLogoutListener implements SocialAppsListener {

        @Override
        public void onFetchDataSuccess() {}

        @Override
        public void onLogout() {
            onSocialLogoutSuccess();
        }

        @Override
        public void onFailure(String errorMessage) {}

        public abstract void onSocialLogoutSuccess();
    }
}
