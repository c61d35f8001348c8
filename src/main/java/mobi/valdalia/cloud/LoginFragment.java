/*
 * Drives the cloud sign-in screen. Email/password login and Google, Facebook and LinkedIn sign-in
 * each end in a LoginTaskLegacy request. On success it saves the session in PropertiesManager,
 * picks a default sync account and opens PagerActivity. Before a login that would switch users, a
 * confirmation dialog wipes local contacts, accounts and sync state, then continues the same
 * login. Social sign-in runs through SocialAppsManager: the fragment forwards activity results to
 * it, and its onFetchDataSuccess callback starts the server login from the manager's user, token
 * and account type. A default account id of zero after login leads to account selection, either
 * automatic for one account or through a child dialog that calls back onAccountSelect.
 */
package mobi.valdalia.cloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.KeyboardUtils;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CreateAccountSourceParam;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Response;
import com.evririo.android.library.security.Sha1Helper;
import com.evririo.internal.wysiwyg.OnKeyboardVisibilityChangedListener;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.CloudUserResponse;
import mobi.valdalia.gcm.GCMRegistrationTaskLegacy;
import mobi.valdalia.model.AccountType;
import mobi.valdalia.model.SocialAppUser;
import mobi.valdalia.galtato.util.ShHelper;
import mobi.valdalia.utils.LoginWatcher;

public class LoginFragment extends BaseFragment implements OnAccountSelectListener, SocialAppsManager.SocialAppsListener {

    /**
     * Argument key for whether the screen was opened from the tutorial; it is read by the
     * create-account link and by the skip button.
     */
    public static final String INTENT_SOURCE = "intentSource";

    private EditText email;
    private EditText password;
    private ImageButton googleButton;
    private ImageButton fbButton;
    private ImageButton linkedInButton;
    private TextView createAccountText;
    private LoginWatcher loginWatcher;
    private SocialAppUser user;
    private String accessToken;
    private AccountType accountType;
    private CallbackManager callbackManager;

    private SocialAppsManager socialAppsManager;

    /**
     * Watched on every layout pass to tell whether the soft keyboard is showing.
     */
    @BindView(R.id.root)
    LinearLayout root;

    /**
     * Bound by ButterKnife and handed to LoginWatcher together with both input fields.
     */
    @BindView(R.id.login)
    Button loginButton;

    @BindView(R.id.tutorial_bottom_bar)
    View bottomBar;

    /**
     * Keeps fromTutorial in the arguments so it survives recreation; later getArguments() calls
     * assume the fragment was built here, since without arguments the bundle is null.
     */
    public static LoginFragment newInstance(final boolean fromTutorial) {
        final Bundle args = new Bundle();
        args.putBoolean(INTENT_SOURCE, fromTutorial);

        final LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a top-level fragment is retained across configuration changes; when nested in
        // another fragment it is recreated instead.
        setRetainInstance(getParentFragment() == null);
        // The manager gets this fragment as its SocialAppsListener, so provider results come back
        // through onFetchDataSuccess, onFailure and onLogout.
        socialAppsManager = SocialAppsManager.newInstance(getActivity(), this);
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FlurrySendEventHelper.sendCloudLoginScreen();

        // The bottom bar is hidden while the keyboard is visible and shown again once it closes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnKeyboardVisibilityChangedListener(root) {
                    @Override
                    public void onKeyboardVisibilityChange(boolean isKeyboardVisible) {
                        if (isKeyboardVisible) {
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        // Password inputs use a monospace face by default; this resets it to the normal face so it
        // matches the email field.
        password.setTypeface(Typeface.DEFAULT);

        googleButton = (ImageButton) findViewById(R.id.google_sign_in_button);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Social buttons pass an empty string, so any non-empty stored last login counts
                // as a different user and the warning comes first; otherwise the provider flow
                // starts at once.
                if (loginWillDeleteContacts("")) {
                    showContactsDeleteWarning(AccountType.GOOGLE);
                } else {
                    socialAppsManager.loginWithGoogle(LoginFragment.this);
                }
            }
        });

        fbButton = (ImageButton) findViewById(R.id.facebook_login_button);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginWillDeleteContacts("")) {
                    showContactsDeleteWarning(AccountType.FACEBOOK);
                } else {
                    socialAppsManager.loginWithFb(LoginFragment.this);
                }
            }
        });

        linkedInButton = (ImageButton) findViewById(R.id.linked_in_login_button);
        linkedInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginWillDeleteContacts("")) {
                    showContactsDeleteWarning(AccountType.LINKED_IN);
                } else {
                    socialAppsManager.loginWithLI();
                }
            }
        });

        // Reads both fields, treating a null Editable as empty, and warns only when the typed
        // email differs from the last logged-in login.
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String emailValue = email.getText() != null ? email.getText().toString() : "";
                final String passValue = password.getText() != null ? password.getText().toString() : "";

                if (loginWillDeleteContacts(emailValue)) {
                    showContactsDeleteWarning(emailValue, passValue);
                } else {
                    executeLoginTask(emailValue, passValue);
                }
            }
        });

        loginWatcher = new LoginWatcher(email, password, loginButton);

        createAccountText = (TextView) findViewById(R.id.create_account);
        createAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateAccountActivity();
            }
        });
    }


    private boolean loginWillDeleteContacts(String emailValue) {
        String lastLoggedUserLogin = PropertiesManager.getLastLoggedUserLogin(getApplicationContext());
        return (!lastLoggedUserLogin.equals("") && !lastLoggedUserLogin.equals(emailValue));
    }

    /**
     * Email/password variant of the switch-user dialog: Yes wipes local data and then logs in with
     * the given credentials, while No only dismisses it.
     */
    private void showContactsDeleteWarning(final String emailValue, final String passValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.alert_title_warning);
        builder.setMessage(R.string.cloud_sync_contacts_delete_warning_message);

        builder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Logger.i("positive");
                try {
                    // Clears contacts and cloud accounts and resets the sync bookkeeping. Setting
                    // the default account id to 0 makes the later success handler go through
                    // account selection again. A SQLite failure is only printed, and the login
                    // still runs.
                    BcbDAO.getInstance(getApplicationContext()).clearContactTable();
                    CloudDAO.getInstance(getApplicationContext()).clearAccountsTable();
                    PropertiesManager.setGoogleContactsIdsToRecreate(getApplicationContext(), new ArrayList<>());
                    PropertiesManager.clearGoogleContactsIdsToSync(getApplicationContext());
                    PropertiesManager.setLastSyncDate(getApplicationContext(), 0);
                    PropertiesManager.setDefaultAccountId(getApplicationContext(), 0);
                    PropertiesManager.setRefreshContactsList(getApplicationContext(), true);

                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                }

                executeLoginTask(emailValue, passValue);

            }
        });

        builder.setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        ActivityHelper.showDialog(getActivity(), builder.create());
    }

    /**
     * Social variant: after the same wipe it restarts the chosen provider's sign-in. Types other
     * than FACEBOOK, GOOGLE and LINKED_IN fall through the switch and start nothing.
     */
    private void showContactsDeleteWarning(final AccountType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.alert_title_warning);
        builder.setMessage(R.string.cloud_sync_contacts_delete_warning_message);

        builder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Logger.i("positive");
                try {
                    BcbDAO.getInstance(getApplicationContext()).clearContactTable();
                    CloudDAO.getInstance(getApplicationContext()).clearAccountsTable();
                    PropertiesManager.setGoogleContactsIdsToRecreate(getApplicationContext(), new ArrayList<>());
                    PropertiesManager.clearGoogleContactsIdsToSync(getApplicationContext());
                    PropertiesManager.setLastSyncDate(getApplicationContext(), 0);
                    PropertiesManager.setDefaultAccountId(getApplicationContext(), 0);
                    PropertiesManager.setRefreshContactsList(getApplicationContext(), true);

                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                }

                // Same login calls the buttons make when no warning is needed.
                switch (type) {
                    case FACEBOOK:
                        socialAppsManager.loginWithFb(LoginFragment.this);
                        break;
                    case GOOGLE:
                        socialAppsManager.loginWithGoogle(LoginFragment.this);
                        break;
                    case LINKED_IN:
                        socialAppsManager.loginWithLI();
                        break;
                }

            }
        });

        builder.setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        ActivityHelper.showDialog(getActivity(), builder.create());
    }

    private void startCreateAccountActivity() {
        // Passes the tutorial flag on to the create-account screen and logs that it was opened
        // from the login screen.
        final boolean fromTutorial = getArguments().getBoolean(INTENT_SOURCE);
        final Intent i = CreateAccountActivity.prepareIntent(getApplicationContext(), fromTutorial);
        FlurrySendEventHelper.sendCloudCreateAccountScreen(CreateAccountSourceParam.Value.LOGIN_SCREEN);
        startActivity(i);
    }

    private void executeLoginTask(final String emailValue, final String passValue) {

        final HashMap<String, String> params = new HashMap<String, String>();
        final String encodedPasswordValue = Sha1Helper.sha1(emailValue + Sha1Helper.sha1(passValue));

        params.put("j_username", emailValue);
        params.put("j_password", encodedPasswordValue);

        new LoginTaskLegacy(getActivity(), emailValue, passValue).execute(params);
    }

    private void executeSocialLoginTask(String email) {

        // Request fields come from the manager's current user id, access token and account type
        // parameter name. The task is flagged as social, so its success goes to
        // onSuccessfulSocialLogin.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("socialId", socialAppsManager.getUser().getId());
        params.put("token", socialAppsManager.getAccessToken());
        params.put("socialType", socialAppsManager.getAccountType().getParamName());

        new LoginTaskLegacy(getActivity(), true).execute(params);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d("OnActivityResult: --> ");
         // Provider sign-in screens return their results here, so every result is passed on to the
         // social manager.
         socialAppsManager.onActivityResult(requestCode,resultCode, data);
    }

    //----------------- SOCIAL APPS LISTENER ---------------------


    @Override
    public void onFetchDataSuccess() {
        // Called once the provider's user data is ready; starts the server login with it.
        executeSocialLoginTask(socialAppsManager.getUser().getUserEmail());
    }

    @Override
    public void onFailure(String message) {
        // Clears the logged-in and social flags and drops the saved social user, then shows a
        // non-cancelable error whose OK closes the activity.
        PropertiesManager.setPerformSync(getActivity(), false);
        PropertiesManager.setLoggedIn(getApplicationContext(), false);
        PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), false);
        PropertiesManager.removeSocialAppUser(getActivity());


        String dialogTitle = getString(R.string.alert_title_error);
        String confirm = getString(R.string.alert_button_ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle(dialogTitle)
                .setCancelable(false)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onLogout() {
        // Same reset as onFailure, but the activity closes at once with no dialog.
        PropertiesManager.setPerformSync(getActivity(), false);
        PropertiesManager.setLoggedIn(getApplicationContext(), false);
        PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), false);
        PropertiesManager.removeSocialAppUser(getActivity());

        getActivity().finish();
    }


    /**
     * Login request used by both flows. socialLogin chooses the success handler; email and
     * password are set only by the email constructor and stay null for social logins.
     */
    private class LoginTaskLegacy extends LoginTaskLegacyAbstract {

        private String email;
        private String password;
        boolean socialLogin;

        public LoginTaskLegacy(final Activity activity, boolean socialLogin) {
            super(activity);
            this.socialLogin = socialLogin;
        }

        public LoginTaskLegacy(final Activity activity, final String email, final String password) {
            super(activity);
            this.email = email;
            this.password = password;
        }

        @Override
        public void onTaskStarted() {
            super.onTaskStarted();

            // Progress indicator shown for the length of the request; onTaskFinished hides it.
            ActivityHelper.showActivityIndicator(getActivity(), LoginFragment.this.getString(R.string.common_progress), true, null);
        }

        @Override
        public CloudUserResponse onBackgroundThread(final HashMap<String, String>... params) throws Exception {
            // The base call has already stored the returned accounts when it succeeds; registering
            // the device needs the user id, so it is skipped when the response has no user.
            final CloudUserResponse response = super.onBackgroundThread(params);

            if (response.isSuccess() && response.getUser() != null) {
                GCMRegistrationTaskLegacy.registerDevice(true, getApplicationContext(), response.getUser().getUserId());
            }

            return response;
        }

        @Override
        public void onSuccess(CloudUserResponse result) {

            // Social logins take their credentials from socialAppsManager, email logins from the
            // values given to the constructor.
            if (socialLogin) {
                onSuccessfulSocialLogin(result);
            } else {
                onSuccessfulLogin(result, email, password);
            }
        }

        @Override
        public void onFail(CloudUserResponse result) {
            // The base class shows the response's error dialog; then the social session of the
            // manager's current account type is logged out.
            super.onFail(result);
            socialAppsManager.socialLogout(socialAppsManager.getAccountType(), false, false);
        }

        @Override
        public void onException(Exception e, Response result) {
            super.onException(e, result);
            socialAppsManager.socialLogout(socialAppsManager.getAccountType(), false, false);
        }

        @Override
        public void onTaskFinished(CloudUserResponse result) {
            // Hides the indicator shown in onTaskStarted.
            super.onTaskFinished(result);

            ActivityHelper.hideActivityIndicator();
        }
    }

    @OnClick(R.id.tutorial_skip)
    public void onClick() {
        // Skip button: when opened from the tutorial it goes on to PagerActivity before closing,
        // otherwise it only closes this activity.
        final boolean fromTutorial = getArguments().getBoolean(INTENT_SOURCE);
        if (fromTutorial) {
            startActivity(PagerActivity.prepareIntent(getActivity()));
        }

        getActivity().finish();
    }

    /**
     * Saves the session, including the raw password and the last login that
     * loginWillDeleteContacts compares against. Marks the subscription active when any account is
     * valid, then settles the default sync account.
     */
    private void onSuccessfulLogin(CloudUserResponse cloudUserResponse, final String email, final String password) {
        PropertiesManager.setPerformSync(getApplicationContext(), true);
        PropertiesManager.setLoggedIn(getApplicationContext(), true);
        PropertiesManager.setEmail(getApplicationContext(), email);
        PropertiesManager.setLastLoggedUserLogin(getApplicationContext(), email);
        PropertiesManager.setPassword(getApplicationContext(), password);
        PropertiesManager.setUserInApp(getApplicationContext(), true);
        // Tags the user as logged in, with "email" as the login type.
        ShHelper.Account.TAG_USER_LOGGED_IN("email", email);

        if (cloudUserResponse.getUser() != null) {
            PropertiesManager.setOwnerId(getApplicationContext(), cloudUserResponse.getUser().getUserId());
        }

        final ArrayList<AccountWrapper> accounts = cloudUserResponse.getAllAccounts();
        // Stops at the first valid account; when none is valid, the subscription flags are left as
        // they were.
        for (final AccountWrapper account : accounts) {
            if (account.isValid()) {
                PropertiesManager.setSubscriptionActive(getApplicationContext(), true);
                PropertiesManager.setUserHadSubscription(getApplicationContext(), true);
                ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
                break;
            }
        }

        // Dialogs and navigation need an attached fragment; when it is detached, only the state
        // saved above is kept.
        if (isAdded()) {
            // A default account kept from an earlier session skips selection. With default 0:
            // three accounts show the select dialog, whose choice arrives in onAccountSelect; one
            // account becomes the default directly; no accounts go straight on.
            if (PropertiesManager.getDefaultAccountId(getApplicationContext()) != 0) {
                finishLogin();
            } else {
                if (accounts.size() > 1) {
                    final SelectSyncAccountDialogFragment f = SelectSyncAccountDialogFragment.newInstance(
                            R.string.cloud_sync_select_sync_account, false, true);

                    ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
                } else if (accounts.size() == 1) {
                    final AccountWrapper account = accounts.get(0);
                    PropertiesManager.setDefaultAccountId(getApplicationContext(), account.getAccountId());

                    // Only a personal account adopts contacts that have no account id yet; a
                    // failure there is printed and login still finishes.
                    if (account.isPersonal()) {
                        try {
                            BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(
                                    account.getAccountId());
                        } catch (SQLiteCheckedException e) {
                            e.printStackTrace();
                        }
                    }

                    finishLogin();

                } else {
                    finishLogin();
                }
            }
        }
    }

    /**
     * Social counterpart of onSuccessfulLogin. It stores the provider user, token and email
     * instead of a password, then follows the same subscription and default-account steps.
     */
    private void onSuccessfulSocialLogin(CloudUserResponse cloudUserResponse) {
        PropertiesManager.setPerformSync(getActivity(), true);
        PropertiesManager.setLoggedIn(getApplicationContext(), true);

        PropertiesManager.setEmail(getApplicationContext(), socialAppsManager.getUser().getUserEmail());
        PropertiesManager.saveSocialAppUser(socialAppsManager.getUser(), getActivity());
        PropertiesManager.saveSocialToken(getActivity(), socialAppsManager.getAccessToken());
        PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), true);
        PropertiesManager.setLastLoggedUserLogin(getApplicationContext(), socialAppsManager.getUser().getUserEmail());
        PropertiesManager.setUserInApp(getApplicationContext(), true);
        // The login tag's type is derived from the provider account type instead of "email".
        ShHelper.Account.TAG_USER_LOGGED_IN(ShHelper.Account.socialAccountFactory(socialAppsManager.getUser().getAccountType()), socialAppsManager.getUser().getUserEmail());

        if (cloudUserResponse.getUser() != null) {
            PropertiesManager.setOwnerId(getApplicationContext(), cloudUserResponse.getUser().getUserId());
        }

        final ArrayList<AccountWrapper> accounts = cloudUserResponse.getAllAccounts();
        Logger.d("alex accounts " + accounts);
        for (final AccountWrapper account : accounts) {
            if (account.isValid()) {
                PropertiesManager.setSubscriptionActive(getApplicationContext(), true);
                PropertiesManager.setUserHadSubscription(getApplicationContext(), true);
                ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
                break;
            }
        }

        if (isAdded()) {
            if (PropertiesManager.getDefaultAccountId(getApplicationContext()) != 0) {
                finishLogin();
            } else {
                if (accounts.size() > 1) {
                    final SelectSyncAccountDialogFragment f = SelectSyncAccountDialogFragment.newInstance(
                            R.string.cloud_sync_select_sync_account, false, true);

                    ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
                } else if (accounts.size() == 1) {
                    final AccountWrapper account = accounts.get(0);
                    PropertiesManager.setDefaultAccountId(getApplicationContext(), account.getAccountId());

                    if (account.isPersonal()) {
                        try {
                            BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(
                                    account.getAccountId());
                        } catch (SQLiteCheckedException e) {
                            e.printStackTrace();
                        }
                    }

                    finishLogin();

                } else {
                    finishLogin();
                }
            }
        }
    }

    @Override
    public void onAccountSelect(final AccountWrapper account) {
        // Receives the account picked in the select dialog and makes it the default. Unlike the
        // single-account path, it assigns unassigned contacts to it whether or not the account is
        // personal.
        PropertiesManager.setDefaultAccountId(getApplicationContext(), account.getAccountId());

        try {
            BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(account.getAccountId());
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }

        finishLogin();
    }

    /**
     * Go to next screen after log in.
     */
    private void finishLogin() {
        // Closes the keyboard first so it does not stay open once the next screen appears.
        KeyboardUtils.hideKeyboard(LoginFragment.this);

        final Intent i = PagerActivity.prepareIntent(getApplicationContext());
        // CLEAR_TOP with SINGLE_TOP reuses a PagerActivity already in the task and removes the
        // screens above it instead of stacking a new one; this activity is then finished too.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        getActivity().finish();
    }
}
