/*
 * Dialog that shows a card contact's cloud sync state and lets the user pick the account the card
 * syncs with. The parent fragment must implement OnAccountSelectListener and receives the choice
 * when Save is pressed. The arguments carry an optional contact id and a flag that limits the
 * offered accounts to those allowed to create cards. onCreateDialog inflates the views first, and
 * onActivityCreated then loads the contact, sets the status and fills the spinner. Without an
 * active subscription, the spinner is hidden and the status is left as the layout shows it.
 */
package mobi.valdalia.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.content.PropertiesManager;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.model.ContactWrapper;

public class SelectCardSyncAccountDialogFragment extends BaseDialogFragment {

	private static final String CONTACT_ID = "contactId";
	private static final String WITH_CAN_CREATE_FLAG_ONLY = "withCanCreateFlagOnly";
	
	private Spinner spinner;
	private SelectSyncAccountArrayAdapter adapter;
	private OnAccountSelectListener listener;
	private ImageView syncStateImage;
	private TextView syncStateText;
	private ContactWrapper contact;
	

	
	public static SelectCardSyncAccountDialogFragment newInstance(Long contactId, boolean withCanCreateFlagOnly) {
		Bundle args = createArguments(contactId, withCanCreateFlagOnly);
		SelectCardSyncAccountDialogFragment f = new SelectCardSyncAccountDialogFragment();
		f.setArguments(args);
		return f;
	}
	
	/**
	 * The contact id key is omitted when the id is null. onActivityCreated uses containsKey to
	 * tell whether there is a contact.
	 */
	public static Bundle createArguments(Long contactId, boolean withCanCreateFlagOnly) {
		Bundle args = new Bundle();
		if (contactId != null) {
			args.putLong(CONTACT_ID, contactId);
		}
		args.putBoolean(WITH_CAN_CREATE_FLAG_ONLY, withCanCreateFlagOnly);
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The listener is the parent fragment, not the activity, so attaching under a parent that
		// does not implement OnAccountSelectListener fails with a ClassCastException.
		listener = (OnAccountSelectListener) getParentFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		listener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_select_card_sync_account_dialog_fragment, null);
		if (view != null) {
			
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The adapter is null when the spinner was never filled, because there is no
					// subscription or no accounts. In that case the listener receives a new, empty
					// AccountWrapper.
					if (adapter != null) {
						// getSelected() holds the position recorded by the spinner's item-selected
						// callback.
						final AccountWrapper item = (AccountWrapper) adapter.getItem(adapter.getSelected());
						listener.onAccountSelect(item);
					} else {
						final AccountWrapper item = new AccountWrapper();
						listener.onAccountSelect(item);
					}
					ActivityHelper.dismissFragmentDialog(SelectCardSyncAccountDialogFragment.this);
				}

				
			});
			
			syncStateImage = (ImageView) view.findViewById(R.id.sync_status_image);
			syncStateText = (TextView) view.findViewById(R.id.sync_status_text);
			spinner = (Spinner) view.findViewById(R.id.spinner);
			
			builder.setView(view);
			builder.setTitle(R.string.cloud_synchronization_state);
		}
		return builder.create();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			if (getArguments().containsKey(CONTACT_ID)) {
				final Long contactId = getArguments().getLong(CONTACT_ID);
				contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contactId);
			}
			
			// Without an active subscription, neither the status views nor the spinner are filled.
			if (PropertiesManager.isSubscriptionActive(getApplicationContext())) {
				if (contact != null) {
					String syncStatus = contact.getSyncStatus();
					// A status other than these four leaves the image and text unchanged.
					if (syncStatus.equals("SYNCED")) {
						syncStateImage.setImageResource(R.drawable.sync_green_dot);
						syncStateText.setText(R.string.cloud_sync_state_synced);
					} else if (syncStatus.equals("IN_SYNC")) {
						syncStateImage.setImageResource(R.drawable.sync_orange_dot);
						syncStateText.setText(R.string.cloud_sync_state_in_sync);
					} else if (syncStatus.equals("NOT_SYNCED")) {
						syncStateImage.setImageResource(R.drawable.sync_red_dot);
						syncStateText.setText(R.string.cloud_sync_state_not_synced);
					} else if (syncStatus.equals("CONFLICT")) {
						syncStateImage.setImageResource(R.drawable.sync_red_dot);
						syncStateText.setText(R.string.cloud_sync_state_conflict);
					}
				} else {
					// With no stored contact, for example a card not saved yet, the state is shown
					// as not synced.
					syncStateImage.setImageResource(R.drawable.sync_red_dot);
					syncStateText.setText(R.string.cloud_sync_state_not_synced);
				}					
				
				final List<AccountWrapper> allAccounts = AccountsSingleton.INSTANCE.getAccounts(getApplicationContext());
				// When the flag is set, only accounts that allow creating cards are offered, plus the
				// account an IN_SYNC contact already belongs to, since its spinner is locked.
				if (getArguments().getBoolean(WITH_CAN_CREATE_FLAG_ONLY, false)) {
					List<AccountWrapper> canCreateAccounts = new ArrayList<AccountWrapper>();
					for (AccountWrapper account : allAccounts) {
						if (account.isCanCreate() || isLockedContactAccount(account)) {
							canCreateAccounts.add(account);
						}
					}
					handleResult(canCreateAccounts);
				} else {					
					handleResult(allAccounts);
				}
			} else {
				spinner.setVisibility(View.GONE);
			}
		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The ids are compared as long values because == on two Long objects compares references, not
	 * numbers.
	 */
	private boolean isLockedContactAccount(AccountWrapper account) {
		return contact != null && "IN_SYNC".equals(contact.getSyncStatus())
				&& contact.getAccountId() != null && account.getAccountId() != null
				&& account.getAccountId().longValue() == contact.getAccountId().longValue();
	}

	private void handleResult(List<AccountWrapper> accounts) {
		// An empty list hides the spinner and replaces the status text with the no-permission
		// message.
		if (!accounts.isEmpty()) {
			adapter = new SelectSyncAccountArrayAdapter(getActivity(), accounts, true);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The position is stored so the Save button reads the current choice.
					adapter.setSelected(position);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			
			// preselect the account the contact already belongs to
			if (contact != null && contact.getAccountId() != null) {
				// The first account whose id matches the contact's account id is selected.
				for (AccountWrapper account : accounts) {
					if (account.getAccountId().longValue() == contact.getAccountId().longValue()) {
						spinner.setSelection(accounts.indexOf(account));
						break;
					}						
				}
			}
			
			// An IN_SYNC contact cannot change account, so the spinner is disabled with the
			// contact's current account shown.
			if (contact != null && contact.getSyncStatus().equals("IN_SYNC")) {
				spinner.setEnabled(false);
			} 
			
		} else {
			spinner.setVisibility(View.GONE);
			syncStateText.setText(R.string.bcb_cloud_you_have_no_permission_to_create_cards);
		}
	}
	
	
}
