/*
 * Drives the cloud "my account" screen. When the activity is created it loads the user's account
 * data with GetMyAccountData, and showContent then shows either the personal subscription details
 * or a create-account button, followed by a list of employee and admin accounts.
 * onQueryInventoryFinished stores the billing `inventory`, and the create-account click reads it.
 * That click either sends an existing purchase to the server or fetches a nonce and launches the
 * subscription flow. The purchase result reaches onIabPurchaseFinished, which starts
 * AddPersonalAccountTask to register the account, update stored subscription flags and redraw the
 * screen. A failed load redirects to login, and logout clears local state before finishing the
 * activity.
 */
package mobi.valdalia.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseListFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.EmptyParameter;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.Response;
import com.evririo.android.library.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mobi.valdalia.BcbDAO;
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
import mobi.valdalia.model.SocialAppUser;
import mobi.valdalia.galtato.util.ShHelper;

public class MyAccountListFragment extends BaseListFragment implements IabHelper.OnIabPurchaseFinishedListener {
	
	private TextView nextPaymentDate;
	private TextView validToDate;
	private TextView subscriptionValue;
	private View noPersonalAccount;
	private View personalAccountData;
	private View progress;
	private Inventory inventory;
	
	public MyAccountListFragment() {
		
	}
	
	public static MyAccountListFragment newInstance() {
		return new MyAccountListFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_account, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FlurrySendEventHelper.sendCloudMyAccountScreen();
		
		// A selector with colour 0 is fully transparent, so tapping an account row gives no
		// highlight.
		this.getListView().setSelector(new ColorDrawable(0));
		progress = findViewById(R.id.progress);
		// The spinner stays visible until showContent hides it once a response has been drawn.
		progress.setVisibility(View.VISIBLE);
		noPersonalAccount = findViewById(R.id.no_personal_account);
		personalAccountData = findViewById(R.id.personal_account_data);
		nextPaymentDate = (TextView) findViewById(R.id.next_payment_date);
		validToDate = (TextView) findViewById(R.id.valid_to_date);
		subscriptionValue = (TextView) findViewById(R.id.subscription_value);
		// All views must be looked up first, because both task callbacks reach showContent, which
		// writes to these fields.
		executeGetMyAccountDataTask();
	}

	private void executeGetMyAccountDataTask() {
		new GetMyAccountData(getActivity()).execute(new EmptyParameter());
	}
	
	/**
	 * Returns false when no billing helper exists. The host activity must forward its result here
	 * so the flow launched with request code 100 can end in onIabPurchaseFinished.
	 */
	public boolean handlePurchaseActivityResult(int requestCode, int resultCode, Intent data) {
		return getIabHelper() != null && getIabHelper().handleActivityResult(requestCode, resultCode, data);
	}
	
	private class GetMyAccountData extends GetMyAccountDataTaskAbstract {
		
		public GetMyAccountData(Activity activity) {
			super(activity);
		}
		
		@Override
		public void onSuccess(CloudUserResponse result) {
			// The task can finish after the fragment has been detached, and showContent needs
			// getActivity(), so it only runs while the fragment is added.
			if (isAdded()) {
				showContent(result);
			}
		}

		@Override
		public void onFail(CloudUserResponse result) {
			if (isAdded()) {
				// A failed load and an exception are handled the same way: the user goes to the
				// login screen and this activity closes, so the spinner is never left running.
				startActivity(LoginActivity.prepareIntent(getApplicationContext(), false));
				getActivity().finish();
			}
		}
		
		@Override
		public void onException(Exception e, Response result) {
			if (isAdded()) {
				startActivity(LoginActivity.prepareIntent(getApplicationContext(), false));
				getActivity().finish();
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// Only a successful result for the cloud SKU that the base-class check accepts is sent to
		// the server. A null purchase or any other outcome shows the purchase-failed dialog.
		if (result.isSuccess() && info != null && info.getSku().equals("mobi.valdalia.newcloud")
				&& isResultOkOrAlreadyOwned(info)) {
			startAddPersonalAccountTask(info);
		} else {
			ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.in_app_billing_purchase_failed);
		}
	}
	
	private void initCreateAccountProcess() {
		// These device and product fields make up the request for the nonce that is passed into
		// the purchase flow.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("osName", "Android");
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		params.put("productId", "mobi.valdalia.newcloud");
		
		new GetNonceTaskLegacyAbstract(getActivity()) {
			@Override
			public void onSuccess(GetNonceResponse result) {
				// This relies on `inventory` already being set by onQueryInventoryFinished. The
				// click listener only reaches this method when the inventory has details for the
				// SKU.
				SkuDetails subscriptionDetails = inventory.getSkuDetails("mobi.valdalia.newcloud");
				try {
					// Request code 100 comes back through handlePurchaseActivityResult. If another
					// billing operation is already running, the exception is only printed and no
					// purchase screen opens.
					getIabHelper().launchSubscriptionPurchaseFlow(getActivity(), subscriptionDetails.getSku(), 100, MyAccountListFragment.this, result.getNonce());
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}
		}.execute(params);
	}

	private void startAddPersonalAccountTask(Purchase info) {
		AddPersonalAccountParameter parameter = new AddPersonalAccountParameter(info);
		new AddPersonalAccountTask(getActivity()).execute(parameter);
	}
	
	private class AddPersonalAccountTask extends AddPersonalAccountTaskAbstract {

		public AddPersonalAccountTask(Activity activity) {
			super(activity);
		}

		@Override
		public CloudUserResponse onBackgroundThread(Parameter... params) throws Exception {
			// This runs on the background thread, so push registration with the new user id
			// happens off the UI thread and only when the server returns a user.
			CloudUserResponse response = super.onBackgroundThread(params);
			if (response.isSuccess() && response.getUser() != null) {
				GCMRegistrationTaskLegacy.registerDevice(true, getApplicationContext(), response.getUser().getUserId());
			}
			return response;
		}

		@Override
		public void onSuccess(CloudUserResponse result) {
			// isValid() can be null, so the flags are written only when the server states
			// validity. Both flags receive the same value.
			if (result.getPersonalAccount() != null && result.getPersonalAccount().isValid() != null) {
				PropertiesManager.setSubscriptionActive(getApplicationContext(), result.getPersonalAccount().isValid());
				PropertiesManager.setUserHadSubscription(getApplicationContext(), result.getPersonalAccount().isValid());
				if (result.getPersonalAccount().isValid()) {
					ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
				}
				// A default account id of 0 means none is set yet, so the personal account becomes
				// the default only when no other default exists.
				if (PropertiesManager.getDefaultAccountId(getApplicationContext()) == 0) {
					PropertiesManager.setDefaultAccountId(getApplicationContext(), result.getPersonalAccount().getAccountId());
				}
			}
			// The stored preferences above are updated even if the fragment was detached
			// meanwhile. Only the UI work is skipped in that case.
			if (isAdded()) {
				showContent(result);
				
				BcbDAO dao;
				try {
					dao = BcbDAO.getInstance(getApplicationContext());
					// If local contacts exist with no account id, the user is offered to attach
					// them to the new personal account.
					if (dao.getContactsWithNullAccountIdCount() > 0 && result.getPersonalAccount() != null) {
						showContactsWithNullAccountIdQuestionDialog(result);
					}
				} catch (SQLiteCheckedException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFail(CloudUserResponse response) {
			// Error code "1009" gets its own dialog saying the subscription was already paid from
			// this device. Every other failure goes to the base-class handling.
			if ("1009".equals(response.getErrorCode())) {
				ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.bcb_cloud_subscription_already_paid_from_this_device);
			} else {				
				super.onFail(response);
			}
		}
	}

	private void showContactsWithNullAccountIdQuestionDialog(final CloudUserResponse result) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_title_info);
		builder.setMessage(R.string.cloud_sync_not_synced_cards_with_personal_account);
		// A null listener on "No" just closes the dialog and leaves the contacts unassigned.
		builder.setNegativeButton(R.string.alert_button_no, null);
		builder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Every contact whose account id is null receives the personal account's id.
					BcbDAO.getInstance(getApplicationContext()).setAccountIdForContactsWithNullAccountId(result.getPersonalAccount().getAccountId());
				} catch (SQLiteCheckedException e) {
					e.printStackTrace();
				}
			}
		});
		dialog = builder.create();
		ActivityHelper.showDialog(getActivity(), dialog);
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			inventory = inv;
			// The price is written only while the fragment is added and the SKU details are
			// present. Otherwise the field keeps its layout text.
			if (isAdded() && inventory != null && inventory.hasDetails("mobi.valdalia.newcloud")) {
				subscriptionValue.setText(inventory.getSkuDetails("mobi.valdalia.newcloud").getPrice());
			}
		} else {
			if (isAdded()) {
				// When the inventory query fails, no purchase can be made, so dismissing the error
				// dialog closes the whole screen.
				ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.in_app_billing_query_inventory_failed, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						getActivity().finish();
					}
				});
			}
		}
	}

	/**
	 * This is shared by the load task and the add-account task, so it can run more than once. Each
	 * call rebinds the logout button and replaces the list adapter.
	 */
	private void showContent(CloudUserResponse result) {
		if (result.getPersonalAccount() != null) {
			showPersonalAccountDataView(result);
		} else {
			showNoPersonalAccountView();
		}
		
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		
		// Employee accounts come before admin accounts. If both lists are null, the list is empty.
		List<AccountWrapper> items = new ArrayList<AccountWrapper>();
		if (result.getEmployeeAccounts() != null) {
			items.addAll(result.getEmployeeAccounts());
		}
		if (result.getAdminAccounts() != null) {
			items.addAll(result.getAdminAccounts());
		}
		MyAccountListAdapter adapter = new MyAccountListAdapter(getActivity(), items);
		setListAdapter(adapter);
		progress.setVisibility(View.GONE);
	}
	
	private void logout() {
		// Local preferences, the cached accounts and both cloud folder tables are cleared before
		// any network or social logout starts.
		PropertiesManager.clearUserData(getApplicationContext());
		PropertiesManager.setSubscriptionActive(getApplicationContext(), false);
		PropertiesManager.setUserHadSubscription(getApplicationContext(), false);
		ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
		PropertiesManager.setRefreshContactsList(getApplicationContext(), true);
		PropertiesManager.setRefreshFoldersByLogout(getApplicationContext(), true);
		PropertiesManager.setUserInApp(getApplicationContext(), false);
		AccountsSingleton.INSTANCE.clearAccounts();
		
		CloudDAO.getInstance(getApplicationContext()).clearFoldersTable();
		CloudDAO.getInstance(getApplicationContext()).clearFoldersCardTable();
		
		// THREAD_POOL_EXECUTOR lets the re-registration run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		new LogoutTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// For a social login, the activity is finished from the social-logout success callback
		// after the stored social user and token have been cleared. Otherwise it finishes
		// immediately.
		if (PropertiesManager.isSocialUserLoggedIn(getApplicationContext())) {
			SocialAppUser user = PropertiesManager.getSocialAppUser(getApplicationContext());
			SocialAppsManager.newInstance(getActivity(), new SocialAppsManager.SimpleLogoutListener() {
				
				@Override
				public void onSocialLogoutSuccess() {
					Logger.w("Social logout success");
					PropertiesManager.removeSocialAppUser(getApplicationContext());
					PropertiesManager.saveSocialToken(getApplicationContext(), "");
					PropertiesManager.setSocialUserLoggedIn(getApplicationContext(), false);
					getActivity().finish();
				}
			}).socialLogout(user.getAccountType(), false, true);
		} else {
			getActivity().finish();
		}
	}
	
	/**
	 * The class is static and keeps only the context it is given, so the task holds no reference
	 * to the fragment while it runs.
	 */
	private static class LogoutTask extends AsyncTask<Void, Void, Void> {

		private final Context context;
		
		private LogoutTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Registering with user id 0L ties the device's push registration to no user.
			GCMRegistrationTaskLegacy.registerDevice(true, context, 0L);
			return null;
		}
	}



	private void showPersonalAccountDataView(CloudUserResponse result) {
		noPersonalAccount.setVisibility(View.GONE);
		personalAccountData.setVisibility(View.VISIBLE);
		
		// Both dates are converted from millisecond values and printed as day.month.year with
		// two-digit day and month, in the device's default time zone. A missing value shows "n/a".
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		if (result.getPersonalAccount().getNextPaymentDate() != null) {
			final String nextPaymentDateValue = sdf.format(new Date(result.getPersonalAccount().getNextPaymentDate()));
			nextPaymentDate.setText(nextPaymentDateValue);
		} else {
			nextPaymentDate.setText("n/a");
		}
		if (result.getPersonalAccount().getValidToDate() != null) {
			final String validToDateValue = sdf.format(new Date(result.getPersonalAccount().getValidToDate()));
			validToDate.setText(validToDateValue);
		} else {
			validToDate.setText("n/a");
		}
		
		// The subscription cannot be cancelled inside the app. This dialog explains the steps and
		// offers to open Google Play.
		findViewById(R.id.cancel_subscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setCancelable(true);
                dialogBuilder.setTitle(R.string.alert_title_info);
                dialogBuilder.setMessage(R.string.bcb_cloud_cancel_subscription_guide);
                dialogBuilder.setNegativeButton(R.string.close, null);
                dialogBuilder.setPositiveButton(R.string.open_google_play, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToGooglePlay(getApplicationContext());
                    }
                });
                ActivityHelper.showDialog(getActivity(), dialogBuilder.create());
            }

        });
	}

    protected void goToGooglePlay(final Context context) {
        final String googlePlayUrl = "market://details?id=" + context.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl)));
        } catch (Exception e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void showNoPersonalAccountView() {
		noPersonalAccount.setVisibility(View.VISIBLE);
		personalAccountData.setVisibility(View.GONE);
		
		findViewById(R.id.create_account).setOnClickListener(new OnCreateAccountClickListener());
		
	}
	
	private class OnCreateAccountClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// While `inventory` is null, meaning no query result has arrived, the click does
			// nothing.
			if (inventory != null) {
				// An existing purchase in state 0 is sent to the server directly instead of being
				// bought again. If there is neither such a purchase nor SKU details, nothing
				// happens.
				if (inventory.hasPurchase("mobi.valdalia.newcloud") 
						&& inventory.getPurchase("mobi.valdalia.newcloud").getPurchaseState() == 0) {
					Logger.i("user already has active subscription!");
					startAddPersonalAccountTask(inventory.getPurchase("mobi.valdalia.newcloud"));
				} else if (inventory.hasDetails("mobi.valdalia.newcloud")) {
					Logger.i("user doesn't have active subscription!");
					initCreateAccountProcess();
				}
			}
		}
	}

	@Override
	protected boolean isInterestedAboutPurchases() {
		return true;
	}
	
	private static class MyAccountListAdapter extends BaseAdapter<AccountWrapper> {

		public MyAccountListAdapter(Activity activity, List<AccountWrapper> items) {
			super(activity, items);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the account id, not the list position.
			return this.getItem(position).getAccountId();
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
			// Recycled rows are reused. Each row is the inflated TextView itself, holding the
			// account name.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_simple_text, parent, false);
			}
			TextView text = (TextView) convertView;
			if (text != null) {
				final AccountWrapper item = getItem(position);
				text.setText(item.getAccountName());
			}
			return convertView;
		}
		
	}
}
