/*
 * Drives sign-up for the cloud service, either through an email and password form or through a
 * social login, and ties sign-up to a subscription purchase. On the form path, input is checked in
 * ProfileFormValidator. createBCBAccount then checks the cached billing inventory: an owned
 * purchase goes straight to startCreateAccountTask, and otherwise initCreateAccountProcess fetches
 * a nonce and launches the purchase flow, whose result returns through onIabPurchaseFinished. The
 * social path runs the same inventory check from onFetchDataSuccess. The inventory field, filled
 * by onQueryInventoryFinished, is read by both paths. The two inner tasks send the request, store
 * login state through PropertiesManager and pick a default account before opening the main screen.
 */
package mobi.valdalia.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Response;
import com.evririo.android.library.security.Sha1Helper;
import com.evririo.internal.wysiwyg.OnKeyboardVisibilityChangedListener;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.billing.GetNonceResponse;
import mobi.valdalia.billing.GetNonceTaskLegacyAbstract;
import mobi.valdalia.billing.IabHelper;
import mobi.valdalia.billing.IabResult;
import mobi.valdalia.billing.Inventory;
import mobi.valdalia.billing.Purchase;
import mobi.valdalia.billing.SkuDetails;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.CloudUserResponse;
import mobi.valdalia.gcm.GCMRegistrationTaskLegacy;
import mobi.valdalia.model.AccountType;
import mobi.valdalia.galtato.util.ShHelper;
import mobi.valdalia.utils.LoginWatcher;

/**
 * Serves three roles: the purchase-finished listener for billing, the account-selection callback
 * and the listener for SocialAppsManager results. All three routes end in this fragment's methods.
 */
public class CreateAccountFragment extends BaseFragment implements IabHelper.OnIabPurchaseFinishedListener, OnAccountSelectListener, SocialAppsManager.SocialAppsListener {
	/**
	 * Static checks for the sign-up form; each check returns a localized error message, or null
	 * when the input passes.
	 */
	public static class ProfileFormValidator {

		/**
		 * Checks the email, then the password, then the terms box, and stops at the first failure,
		 * so only one message is returned. For example, an empty email with an empty password
		 * yields just the email message, and the password is never examined.
		 */
		public static String validate(String password, String email, boolean conditionsCheckBoxChecked, Context context) {
			String errorMsg = validateEmail(email, context);
			if (errorMsg == null) {
				errorMsg = validatePassword(password, context);
				if (errorMsg == null) {
					errorMsg = validateConditions(conditionsCheckBoxChecked, context);
				}
			}
			return errorMsg;
		}

		/**
		 * Only the length is checked: "ab" fails and "abc" passes. A null password would throw, so
		 * callers pass an empty string instead, as isValid does.
		 */
		private static String validatePassword(String password, Context context) {
			String errorMsg = null;
			if (password.length() < 3) {
				errorMsg = context.getString(R.string.bcb_cloud_create_account_password_error_msg);
			}
			return errorMsg;
		}

		private static String validateEmail(String email, Context context) {
			String errorMsg = null;
			if (email.equals("") || !email.matches("[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
				errorMsg = context.getString(R.string.bcb_cloud_create_account_email_error_msg);
			}
			return errorMsg;
		}

		/**
		 * Used on its own by the social login buttons, which need only the terms box ticked. The
		 * enclosing fragment can call it although it is private, because it is nested in the same
		 * top-level class.
		 */
		private static String validateConditions(boolean conditionsCheckBoxChecked, Context context) {
			String errorMsg = null;
			if (!conditionsCheckBoxChecked) {
				errorMsg = context.getString(R.string.bcb_cloud_create_account_terms_error_msg);
			}
			return errorMsg;
		}
	}

	/**
	 * Where the fragment was opened from; newInstance stores it in the arguments and
	 * onActivityCreated reads it back.
	 */
	public enum NewInstanceSource {
		TUTORIAL,
		CREATE_ACCOUNT_ACTIVITY
	}


	private static final String SOURCE_KEY = "source";

	/**
	 * Stores the source in the argument bundle under SOURCE_KEY so it survives recreation of the
	 * fragment. Create instances through this method, because onActivityCreated reads
	 * getArguments() without a null check.
	 */
	public static CreateAccountFragment newInstance(NewInstanceSource source) {
		final Bundle args = new Bundle();
		args.putSerializable(SOURCE_KEY, source);
		CreateAccountFragment fragment = new CreateAccountFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private ImageButton googleButton;
	private ImageButton fbButton;
	private ImageButton linkedInButton;

	private SocialAppsManager socialAppsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is built with this fragment as its listener before any view exists. The
		// lifecycle methods below forward start, stop and activity results to it.
		socialAppsManager = SocialAppsManager.newInstance(getActivity(), this);
	}

	@Override
	public void onStart() {
		super.onStart();
		socialAppsManager.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		socialAppsManager.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_account, container, false);
		// ButterKnife fills root, bottomBar and createAccountButton here, so onActivityCreated,
		// which uses them, must run after this.
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		newInstanceSource = (NewInstanceSource) getArguments().getSerializable(SOURCE_KEY);

		// Hides the bottom bar while the soft keyboard is showing and restores it when the
		// keyboard closes, as reported by the listener watching root's layout.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new OnKeyboardVisibilityChangedListener(root) {
			@Override
			public void onKeyboardVisibilityChange(boolean isKeyboardVisible) {
				if (isKeyboardVisible) {
					bottomBar.setVisibility(View.GONE);
				} else {
					bottomBar.setVisibility(View.VISIBLE);
				}
			}
		});
		loginButton = (TextView) findViewById(R.id.login_account);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(LoginActivity.prepareIntent(getActivity(), false));
			}
		});

		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		termsCheckBox = (CheckBox) findViewById(R.id.terms_check_box);
		price = (TextView) findViewById(R.id.price);
		password.setTypeface(Typeface.DEFAULT);
		findViewById(R.id.terms_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTermsActivity();
			}
		});

		findViewById(R.id.privacy_policy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPrivacyPolicyActivity();
			}
		});

		// Each social button checks only the terms box before starting its provider's login; email
		// and password are not required on this path. Results come back through the
		// SocialAppsListener methods below.
		googleButton = (ImageButton) findViewById(R.id.google_sign_in_button);
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean termsChecked = termsCheckBox.isChecked();
				String errorMsg  = ProfileFormValidator.validateConditions(termsChecked, getApplicationContext());
				if (errorMsg != null) {
					ActivityHelper.showSimpleDialog(getActivity(), getString(R.string.alert_title_error), errorMsg);
				} else {
					socialAppsManager.loginWithGoogle(CreateAccountFragment.this);
				}
			}
		});
		fbButton = (ImageButton) findViewById(R.id.facebook_login_button);
		fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean termsChecked = termsCheckBox.isChecked();
				String errorMsg  = ProfileFormValidator.validateConditions(termsChecked, getApplicationContext());
				if (errorMsg != null) {
					ActivityHelper.showSimpleDialog(getActivity(), getString(R.string.alert_title_error), errorMsg);
				} else {
					socialAppsManager.loginWithFb(CreateAccountFragment.this);
				}
			}
		});

		linkedInButton = (ImageButton) findViewById(R.id.linked_in_login_button);
		linkedInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean termsChecked = termsCheckBox.isChecked();
				String errorMsg  = ProfileFormValidator.validateConditions(termsChecked, getApplicationContext());
				if (errorMsg != null) {
					ActivityHelper.showSimpleDialog(getActivity(), getString(R.string.alert_title_error), errorMsg);
				} else {
					socialAppsManager.loginWithLI();
				}
			}
		});

		// The same view is also bound to createAccountButton and handed to LoginWatcher below;
		// clicks reach createBCBAccount through this listener.
		findViewById(R.id.create_account).setOnClickListener(new OnCreateAccountClickListener());


		// set create account button state
		loginWatcher = new LoginWatcher(email, password, createAccountButton);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the social manager without filtering by request code.
		socialAppsManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFetchDataSuccess() {
		Logger.d("Fetch data success: " + socialAppsManager.getAccountType());
		if (inventory.hasPurchase("mobi.valdalia.newcloud") &&
				inventory.getPurchase("mobi.valdalia.newcloud").getPurchaseState() == 0) {
			Logger.i("user already has active subscription!");
			startCreateAccountTask(inventory.getPurchase("mobi.valdalia.newcloud"));
		} else if (inventory.hasDetails("mobi.valdalia.newcloud")) {
			Logger.i("user doesn't have active subscription!");
			initCreateAccountProcess();
		}
	}

	@Override
	public void onFailure(String message) {
		PropertiesManager.setPerformSync(getActivity(), false);
		PropertiesManager.setLoggedIn(getApplicationContext(), false);
		PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), false);
		PropertiesManager.removeSocialAppUser(getActivity());

		String dialogTitle = getString(R.string.alert_title_error);
		String confirm = getString(R.string.alert_button_ok);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setTitle(dialogTitle).setCancelable(false).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				getActivity().finish();
			}
		});

		final AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	public void onLogout() {
		PropertiesManager.setPerformSync(getActivity(), false);
		PropertiesManager.setLoggedIn(getApplicationContext(), false);
		PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), false);
		PropertiesManager.removeSocialAppUser(getActivity());
		getActivity().finish();
	}

	@OnClick(R.id.create_without_payment)
	public void onClick() {
		Intent i = PagerActivity.prepareIntent(getActivity());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		getActivity().finish();
	}

	private class OnCreateAccountClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			createBCBAccount();
		}
	}

	/**
	 * Returns false when there is no billing helper; otherwise returns whether the helper consumed
	 * the result.
	 */
	public boolean handlePurchaseActivityResult(int requestCode, int resultCode, Intent data) {
		return getIabHelper() != null && getIabHelper().handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null text is read as an empty string so the validator never sees null. On failure, the first
	 * error is shown in a dialog and false is returned.
	 */
	private boolean isValid() {
		String emailValue = email.getText() != null ? email.getText().toString() : "";
		String passValue = password.getText() != null ? password.getText().toString() : "";
		boolean termsChecked = termsCheckBox.isChecked();
		String errorMsg = ProfileFormValidator.validate(passValue, emailValue, termsChecked, getApplicationContext());
		if (errorMsg != null) {
			ActivityHelper.showSimpleDialog(getActivity(), getString(R.string.alert_title_error), errorMsg);
		}
		return errorMsg == null;
	}

	/**
	 * The terms and privacy screens differ only in the id passed to TermsActivity.
	 */
	private void startTermsActivity() {
		Intent i = TermsActivity.prepareIntent(getApplicationContext(), 8L);
		startActivity(i);
	}

	private void startPrivacyPolicyActivity() {
		Intent i = TermsActivity.prepareIntent(getApplicationContext(), 9L);
		startActivity(i);
	}

	/**
	 * Sends an analytics event and hides the keyboard before validating, so the event is counted
	 * even for invalid input. After that, as in onFetchDataSuccess, an owned subscription goes
	 * straight to account creation and a purchasable one starts the purchase flow. If the
	 * inventory has neither, the click does nothing.
	 */
	private void createBCBAccount() {
		FlurrySendEventHelper.sendCloudMyAccountCreatepersonalAccountClick();
		KeyboardUtils.hideKeyboard(this);
		if (isValid()) {
			if (inventory.hasPurchase("mobi.valdalia.newcloud") &&
					inventory.getPurchase("mobi.valdalia.newcloud").getPurchaseState() == 0) {
				Logger.i("user already has active subscription!");
				startCreateAccountTask(inventory.getPurchase("mobi.valdalia.newcloud"));
			} else if (inventory.hasDetails("mobi.valdalia.newcloud")) {
				Logger.i("user doesn't have active subscription!");
				initCreateAccountProcess();
			}
		}
	}

	/**
	 * Builds device and product parameters for the nonce request. The nonce is then passed to the
	 * purchase flow, whose result arrives in onIabPurchaseFinished because this fragment is the
	 * listener.
	 */
	private void initCreateAccountProcess() {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("osName", "Android");
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		params.put("productId", "mobi.valdalia.newcloud");

			new GetNonceTaskLegacyAbstract(getActivity()) {
				@Override
				public void onSuccess(GetNonceResponse result) {
					SkuDetails subscriptionDetails = inventory.getSkuDetails("mobi.valdalia.newcloud");
					try {
						// If another billing operation is already running, the exception is
						// printed and no purchase flow starts.
						getIabHelper().launchSubscriptionPurchaseFlow(getActivity(), subscriptionDetails.getSku(), 100, CreateAccountFragment.this, result.getNonce());
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}

				}
			}.execute(params);
	}

	/**
	 * Chooses the request by whether the social manager holds both a user and an account type:
	 * without them it sends the email and hashed password, with them the social id, access token
	 * and social type. Purchase data and signature, plus the price when the details are known, are
	 * added only for a non-null info. A null purchase therefore still sends an account request,
	 * just without purchase fields.
	 */
	private void startCreateAccountTask(Purchase info) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (socialAppsManager.getUser() == null || socialAppsManager.getAccountType() == null) {
			String emailValue = email.getText() != null ? email.getText().toString() : "";
			String passwordValue = password.getText() != null ? password.getText().toString() : "";

			// The sent value is the SHA-1 of the email joined with the SHA-1 of the password, so
			// the same password gives different values for different emails. The plain values go
			// to the task.
			final String encodedPasswordValue = Sha1Helper.sha1(emailValue + Sha1Helper.sha1(passwordValue));


			params.put("email", emailValue);
			params.put("password", encodedPasswordValue);

			if (info != null) {
				params.put("purchaseData", info.getOriginalJson());
				params.put("signature", info.getSignature());
				if (inventory != null && inventory.hasDetails("mobi.valdalia.newcloud")) {
					params.put("price", inventory.getSkuDetails("mobi.valdalia.newcloud").getPrice());
				}
			}

			new CreateAccountTaskLegacy(getActivity(), emailValue, passwordValue).execute(params);
		} else {
			if (info != null) {
				params.put("purchaseData", info.getOriginalJson());
				params.put("signature", info.getSignature());
				if (inventory != null && inventory.hasDetails("mobi.valdalia.newcloud")) {
					params.put("price", inventory.getSkuDetails("mobi.valdalia.newcloud").getPrice());
				}
			}
			params.put("socialId", socialAppsManager.getUser().getId());
			params.put("token", socialAppsManager.getAccessToken());
			params.put("socialType", socialAppsManager.getAccountType().getParamName());
			// Only the parameter names are logged, not the token or other values.
			Logger.d("Params::: " + params.keySet());
			new CreateSocialAccountTask(getActivity(), socialAppsManager.getUser().getUserEmail()).execute(params);
		}
	}


	@Override
	protected boolean isInterestedAboutPurchases() {
		return true;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess() && info != null && info.getSku().equals("mobi.valdalia.newcloud") &&
				isResultOkOrAlreadyOwned(info)) {
			startCreateAccountTask(info);
		} else {
			ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.in_app_billing_purchase_failed);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			inventory = inv;

			if (isAdded() && inventory != null && inventory.hasDetails("mobi.valdalia.newcloud")) {
				String monthSuffix = "/" + getString(R.string.month);
				price.setText(inventory.getSkuDetails("mobi.valdalia.newcloud").getPrice() + monthSuffix);
			}
		} else if (isAdded()){
			ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.in_app_billing_query_inventory_failed, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					getActivity().finish();
				}
			});
		}
	}

	@Override
	public void onAccountSelect(AccountWrapper account) {
		Long accountId = account.getAccountId();
		PropertiesManager.setDefaultAccountId(getApplicationContext(), accountId);
		try {
			BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(accountId);
		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
		}
		startMainActivity();
	}

	private void startMainActivity() {
		// Hides the indicator shown by the account tasks before leaving. CLEAR_TOP with SINGLE_TOP
		// reuses an existing PagerActivity and drops the activities above it.
		ActivityHelper.hideActivityIndicator();
		Intent i = PagerActivity.prepareIntent(getApplicationContext());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	private TextView loginButton;
	@BindView(R.id.root)
	LinearLayout root;
	@BindView(R.id.tutorial_bottom_bar)
	View bottomBar;
	@BindView(R.id.create_account)
	Button createAccountButton;
	private LoginWatcher loginWatcher;
	private EditText email;
	private EditText password;
	private CheckBox termsCheckBox;
	private TextView price;

	// subscription process
	private mobi.valdalia.billing.Inventory inventory;
	private NewInstanceSource newInstanceSource;

	/**
	 * Email sign-up request; it keeps the raw email and password so onSuccess can store them as
	 * the logged-in credentials.
	 */
	private class CreateAccountTaskLegacy extends CreateAccountTaskLegacyAbstract {

		private String email;
		private String password;

		public CreateAccountTaskLegacy(Activity activity, String email, String password) {
			super(activity);
			this.email = email;
			this.password = password;
		}

		@Override
		public void onTaskStarted() {
			super.onTaskStarted();
			ActivityHelper.showActivityIndicator(getActivity());
		}

		@Override
		public CloudUserResponse onBackgroundThread(HashMap<String, String>... params) throws Exception {
			CloudUserResponse response = super.onBackgroundThread(params);
			if (response.isSuccess() == true && response.getUser() != null) {
				GCMRegistrationTaskLegacy.registerDevice(true, getApplicationContext(), response.getUser().getUserId());
			}
			return response;
		}

		@Override
		public void onSuccess(CloudUserResponse result) {
			PropertiesManager.setPerformSync(getActivity(), true);
			PropertiesManager.setLoggedIn(getApplicationContext(), true);
			PropertiesManager.setEmail(getApplicationContext(), email);
			PropertiesManager.setLastLoggedUserLogin(getApplicationContext(), email);
			PropertiesManager.setPassword(getApplicationContext(), password);
			PropertiesManager.setUserInApp(getApplicationContext(), true);

			ShHelper.Account.TAG_USER_REGISTERED("email", email);

			if (result.getUser() != null) {
				PropertiesManager.setOwnerId(getApplicationContext(), result.getUser().getUserId());
			}

			// Subscription flags are updated only when the response carries a personal account
			// with a non-null validity value.
			if (result.getPersonalAccount() != null && result.getPersonalAccount().isValid() != null) {
				PropertiesManager.setSubscriptionActive(getApplicationContext(), result.getPersonalAccount().isValid());
				PropertiesManager.setUserHadSubscription(getApplicationContext(), result.getPersonalAccount().isValid());
				ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
			}

			ArrayList<AccountWrapper> accounts = result.getAllAccounts();

			if (isAdded()) {
				if (PropertiesManager.getDefaultAccountId(getApplicationContext()) != 0L) {
					startMainActivity();
				} else if (accounts.size() > 1) {
					SelectSyncAccountDialogFragment f = SelectSyncAccountDialogFragment.newInstance(R.string.cloud_sync_select_sync_account, false, true);
					ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
				} else if (accounts.size() == 1) {
					Long accountId = accounts.get(0).getAccountId();
					PropertiesManager.setDefaultAccountId(getApplicationContext(), accountId);
					try {
						BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(accountId);
					} catch (SQLiteCheckedException e) {
						e.printStackTrace();
					}
					startMainActivity();
				}
			}
		}

		@Override
		public void onTaskFinished(CloudUserResponse result) {
			super.onTaskFinished(result);
			ActivityHelper.hideActivityIndicator();
		}

		@Override
		public void onFail(CloudUserResponse result) {
			super.onFail(result);
			PropertiesManager.clearUserData(getApplicationContext());
		}

		@Override
		public void onException(Exception e, Response result) {
			super.onException(e, result);
			PropertiesManager.clearUserData(getApplicationContext());
		}
	}


	/**
	 * Social sign-up request; onSuccess reads the user and token from socialAppsManager, so the
	 * manager must still hold them when the task completes.
	 */
	private class CreateSocialAccountTask extends CreateAccountTaskLegacyAbstract {

		private String email;

		public CreateSocialAccountTask(Activity activity, String email) {
			super(activity);
			this.email = email;
		}

		@Override
		public void onTaskStarted() {
			super.onTaskStarted();
			ActivityHelper.showActivityIndicator(getActivity());
		}

		@Override
		public CloudUserResponse onBackgroundThread(HashMap<String, String>... params) throws Exception {
			CloudUserResponse response = super.onBackgroundThread(params);
			if (response.isSuccess() == true && response.getUser() != null) {
				GCMRegistrationTaskLegacy.registerDevice(true, getApplicationContext(), response.getUser().getUserId());
			}
			return response;
		}

		@Override
		public void onSuccess(CloudUserResponse result) {
			PropertiesManager.setPerformSync(getActivity(), true);
			PropertiesManager.setLoggedIn(getApplicationContext(), true);
			PropertiesManager.setEmail(getApplicationContext(), email);
			PropertiesManager.saveSocialAppUser(socialAppsManager.getUser(), getActivity());
			PropertiesManager.saveSocialToken(getActivity(), socialAppsManager.getAccessToken());
			PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), true);
			PropertiesManager.setLastLoggedUserLogin(getApplicationContext(), email);
			PropertiesManager.setUserInApp(getApplicationContext(), true);

			AccountType type = socialAppsManager.getUser().getAccountType();
			ShHelper.Account.TAG_USER_REGISTERED(ShHelper.Account.socialAccountFactory(type), email);

			if (result.getUser() != null) {
				PropertiesManager.setOwnerId(getApplicationContext(), result.getUser().getUserId());
			}

			if (result.getPersonalAccount() != null && result.getPersonalAccount().isValid() != null) {
				PropertiesManager.setSubscriptionActive(getApplicationContext(), result.getPersonalAccount().isValid());
				PropertiesManager.setUserHadSubscription(getApplicationContext(), result.getPersonalAccount().isValid());
				ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
			}

			ArrayList<AccountWrapper> accounts = result.getAllAccounts();

			if (isAdded()) {
				if (PropertiesManager.getDefaultAccountId(getApplicationContext()) != 0L) {
					startMainActivity();
				} else if (accounts.size() > 1) {
					SelectSyncAccountDialogFragment f = SelectSyncAccountDialogFragment.newInstance(R.string.cloud_sync_select_sync_account, false, true);
					ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
				} else if (accounts.size() == 1) {
					Long accountId = accounts.get(0).getAccountId();
					PropertiesManager.setDefaultAccountId(getApplicationContext(), accountId);
					try {
						BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(accountId);
					} catch (SQLiteCheckedException e) {
						e.printStackTrace();
					}
					startMainActivity();
				}
			}
		}

		@Override
		public void onTaskFinished(CloudUserResponse result) {
			super.onTaskFinished(result);
			ActivityHelper.hideActivityIndicator();
		}

		@Override
		public void onFail(CloudUserResponse result) {
			// Also logs out of the social provider before wiping user data.
			super.onFail(result);
			socialAppsManager.socialLogout(socialAppsManager.getAccountType(), false, false);
			PropertiesManager.clearUserData(getApplicationContext());
		}

		@Override
		public void onException(Exception e, Response result) {
			// Same provider logout and cleanup as onFail, for requests that threw.
			super.onException(e, result);
			socialAppsManager.socialLogout(socialAppsManager.getAccountType(), false, false);
			PropertiesManager.clearUserData(getApplicationContext());
		}
	}
}
