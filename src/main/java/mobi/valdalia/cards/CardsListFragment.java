/*
 * Shows the user's own cards from the local database in a RecyclerView and reloads them on each
 * resume and on every RefreshCardsEvent from the Otto bus. When there are no cards and no host
 * click listener, a single placeholder card is shown instead, and tapping it leads to card
 * creation, the subscription purchase or a buy-paid-version dialog. Taps on real cards open card
 * details or go to the host activity. Long presses open an options dialog whose choice returns
 * through onCardOptionSelected for NFC writing, editing or deleting. Filter events from the bus
 * are applied to the adapter after a 300 ms delay.
 */
package mobi.valdalia.cards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.bcb.flurry.params.CardListTypeParam;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.WysiwygActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.CardWidgetProvider;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.billing.GetNonceResponse;
import mobi.valdalia.billing.GetNonceTaskLegacyAbstract;
import mobi.valdalia.billing.IabHelper;
import mobi.valdalia.billing.IabResult;
import mobi.valdalia.billing.Inventory;
import mobi.valdalia.billing.Purchase;
import mobi.valdalia.billing.SkuDetails;
import mobi.valdalia.cards.creator.BackgroundSelectorActivity;
import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.SelectSyncAccountDialogFragment;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.contacts.CardOptionsCallback;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshCardsEvent;
import mobi.valdalia.galtato.util.ShHelper;

public class CardsListFragment extends BaseFragment implements IabHelper.OnIabPurchaseFinishedListener,
		AdapterView.OnItemLongClickListener, CardOptionsCallback,
		OnAccountSelectListener, OnCardClick, Filter.FilterListener {
	/**
	 * Contact id given to the placeholder card, so the click handlers and getContactsList can tell
	 * it from a real card, and ContactsListAdapter shows its create hint only for it.
	 */
	public static final long PLACEHOLDER_CONTACT_ID = -2;

	private RequestManager mRequestManager;
	/**
	 * Billing inventory, set only by a successful onQueryInventoryFinished; initPurchaseProcess
	 * reads the subscription SKU details from it.
	 */
	private Inventory inventory;
	/**
	 * Newest query from a FilterContactsEvent; each delayed filter run reads it when it fires, so
	 * quick successive events all filter with the latest text.
	 */
	private CharSequence lastConstraint;
	private CardListRecyclerAdapter adapter;
	/**
	 * The host activity when it implements OnCardClick; while set, taps on real cards go to it
	 * instead of opening card details, and an empty list shows no placeholder.
	 */
	private OnCardClick onItemClickListener;
	@BindView(R.id.cardList) RecyclerView cardList;

	public static CardsListFragment newInstance() {
		return new CardsListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retains the instance only as a top-level fragment, since nested fragments can't be
		// retained; a retained instance keeps its adapter and items across configuration changes.
		setRetainInstance(getParentFragment() == null);
		setHasOptionsMenu(true);
		// Glide requests are tied to the application context rather than to this fragment's
		// lifecycle, and the manager is handed to the adapter.
		mRequestManager = Glide.with(getApplicationContext());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof OnCardClick) {
			onItemClickListener = (OnCardClick) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Once cleared, getContent and onCardClick behave as if no host listener exists.
		onItemClickListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FlurrySendEventHelper.sendCardsListScreenEvent(CardListTypeParam.Value.MY_CARDS);
		// The RecyclerView is new on every view creation, so it needs a new layout manager each
		// time, while the adapter is built only once and is attached later in getContent.
		cardList.setLayoutManager(new LinearLayoutManager(getActivity()));

		if (adapter == null) {
			adapter = new CardListRecyclerAdapter(getActivity(), new ArrayList<ContactWrapper>(), mRequestManager, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bus events arrive only while the fragment is resumed; getContent runs on each resume to
		// pick up cards changed on other screens.
		OttoBusProvider.getInstance().register(this);
		getContent();
	}

	@Override
	public void onPause() {
		OttoBusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected boolean isInterestedAboutPurchases() {
		return true;
	}

	@Subscribe
	public void onRefreshCardsEvent(RefreshCardsEvent event) {
		getContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Paid users, or users with no cards, go straight to card creation; logged-in users without an
	 * active subscription start the subscription purchase; everyone else gets the buy-paid-version
	 * dialog.
	 */
	private void onNewCardOptionSelected() {
		if (hasProVersionOrNoCards()) {
			startCreatingCardProcess();

		} else if (PropertiesManager.isLoggedIn(getActivity())
				&& !PropertiesManager.isSubscriptionActive(getActivity())) {
			initPurchaseProcess();

		} else {
			PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_only_one_card_message, false, getChildFragmentManager());
		}
	}

	/**
	 * Sends device details to the nonce task, and on success launches the subscription purchase
	 * flow with request code 100 and the nonce as extra data; the result comes back in
	 * onIabPurchaseFinished.
	 */
	private void initPurchaseProcess() {
		HashMap<String, String> params = new HashMap<>();
		params.put("osName", "Android");
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		params.put("productId", "mobi.valdalia.newcloud");

		new GetNonceTaskLegacyAbstract(getActivity()) {
			@Override
			public void onSuccess(GetNonceResponse result) {
				// The SKU details come from inventory, so an inventory query must already have
				// succeeded.
				SkuDetails subscriptionDetails = inventory.getSkuDetails("mobi.valdalia.newcloud");
				try {
					getIabHelper().launchSubscriptionPurchaseFlow(getActivity(), subscriptionDetails.getSku(),
							100, CardsListFragment.this, result.getNonce());
				} catch (IabHelper.IabAsyncInProgressException e) {
					// If a purchase flow is already running, this is only logged and no new flow
					// starts.
					e.printStackTrace();
				}
			}
		}.execute(params);
	}

	/**
	 * Logged-in users first pick a sync account in a dialog that calls back onAccountSelect;
	 * everyone else goes straight to background selection with the default template and no
	 * account.
	 */
	private void startCreatingCardProcess() {
		if (PropertiesManager.isLoggedIn(getApplicationContext())) {
			SelectSyncAccountDialogFragment f = SelectSyncAccountDialogFragment.newInstance(0, true, false);
			ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
		} else {
			CardTemplateWrapper card = createCardTemplate();
			Intent intent = BackgroundSelectorActivity.prepareIntent(getActivity(), card, false);
			startActivity(intent);
		}
	}

	/**
	 * The fixed default template (id 1, company type) used as the starting point for each new
	 * card.
	 */
	private CardTemplateWrapper createCardTemplate() {
		CardTemplateWrapper card = new CardTemplateWrapper();
		card.setArchiveUrl("templates/red/redtemp5.bct");
		card.setBitmapUrl("templates/red/redtemp5.jpg");
		card.setName("Template R");
		card.setTemplateId(1L);
		card.setType("company");
		return card;
	}

	@Override
	public void onAccountSelect(AccountWrapper account) {
		CardTemplateWrapper card = createCardTemplate();
		// Same as the logged-out path, but passes the chosen account id so that the new card
		// belongs to that account.
		Intent intent = BackgroundSelectorActivity.prepareIntent(getActivity(), card, account.getAccountId(), false);
		startActivity(intent);
	}

	// The cards on the list, without the placeholder contact
	public List<ContactWrapper> getContactsList() {
		// An empty adapter, or one whose first item carries the placeholder id, gives a new empty
		// list; otherwise the adapter's items are returned.
		return adapter.isEmpty() || adapter.getId(0) == PLACEHOLDER_CONTACT_ID ? new ArrayList<ContactWrapper>() : adapter.getItems();
	}

	// A list holding only the placeholder contact counts as having no cards
	private boolean hasProVersionOrNoCards() {
		// The paid version allows any number of cards; the free version allows a new card only
		// while none exist.
		return PaymentHelper.isPaidVersion(getApplicationContext())
				|| getContactsList().isEmpty();
	}

	/**
	 * Reloads all cards from the database and puts the adapter into one of three states:
	 * placeholder only, the loaded cards, or empty.
	 */
	public void getContent() {

		boolean hasItems = true;
		List<ContactWrapper> items = new ArrayList<>();
		try {
			// On a database error items stays the empty list, so after the error dialog the screen
			// falls into the no-cards case.
			items = BcbDAO.getInstance(getApplicationContext()).getContacts(true, null, null);
		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
			BcbDAO.showSQLiteErrorDialog(getActivity());
		}

		if (items == null || items.isEmpty()) {
			hasItems = false;
		}

		// When the list is empty and a host listener is set, the adapter is cleared and gets no
		// placeholder.
		if (!hasItems && onItemClickListener == null) {
			adapter.clear();
			adapter.addItem(createPlaceholderContact());
		} else if (hasItems) {
			adapter.setItems(items);
		} else {
			adapter.clear();
		}

		// The adapter is attached on the first load only; later loads just notify it that the data
		// changed.
		if (cardList.getAdapter() == null) {
			cardList.setAdapter(adapter);
		} else adapter.notifyDataSetChanged();
	}

	/**
	 * The placeholder holds only the special id and a bundled image; it exists only as a tap
	 * target for creating the first card.
	 */
	private ContactWrapper createPlaceholderContact() {
		ContactWrapper contact = new ContactWrapper();
		contact.setContactId(PLACEHOLDER_CONTACT_ID);
		contact.setCardBitmapUrl("placeholders/no_cards_red.png");
		return contact;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on the placeholder is consumed without opening the options dialog.
		if (id == PLACEHOLDER_CONTACT_ID) {
			return true;
		}

		ContactWrapper item = adapter.getItem(position);
		// The position goes into the dialog so that it can be handed back to onCardOptionSelected
		// for deletion.
		BaseDialogFragment dialog = CardOptionsDialogFragment.newInstance(item, position);
		FlurrySendEventHelper.sendCardsListContextMenuView();
		ActivityHelper.showFragmentDialog(dialog, getChildFragmentManager());
		return true;
	}

	@Override
	public void onCardOptionSelected(CardOptions option, ContactWrapper contact, int contactPosition) {
		Context context = getApplicationContext();
		// Options not handled here are ignored.
		switch (option) {
			case SAVE_ON_NFC_TAG:
				String bcUrl = contact.getBcUrl(context);
				startActivity(WriteNfcTagCustomLinkActivity.prepareIntent(bcUrl, context));
				break;

			case EDIT:
				onEditCardOptionSelected(contact);
				break;

			case DELETE:
				onDeleteCardOptionSelected(contact, contactPosition);
				break;
		}
	}

	@Subscribe
	public void onFilterContactsEvent(FilterContactsEvent event) {
		// Skips a repeated empty query, so clearing an already empty search does not filter the
		// list again.
		if (lastConstraint != null && lastConstraint.equals("") && event.getQuery().equals("")) {
			return;
		}

		lastConstraint = event.getQuery();
		Logger.i("filtering for : " + lastConstraint + " in CardsLisFragment");

		// Filters 300 ms later, and only if the fragment is still added and visible to the user;
		// the result count arrives in onFilterComplete.
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && getUserVisibleHint()) {
					adapter.getFilter().filter(lastConstraint, CardsListFragment.this);
				}
			}
		}, 300);
	}

	private void onEditCardOptionSelected(ContactWrapper contact) {
		if (canEditCard(contact)) {
			startActivity(WysiwygActivity.prepareIntent(contact, getApplicationContext(), true));
		} else {
			ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_info,
					R.string.bcb_cloud_no_permission_to_edit);
		}
	}

	private void onDeleteCardOptionSelected(ContactWrapper contact, int contactPosition) {
		if (canDeleteCard(contact)) {
			ActivityHelper.showDialog(getActivity(), createDeleteCardConfirmationDialog(contact, contactPosition));
		} else {
			ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_info,
					R.string.bcb_cloud_no_permission_to_delete);
		}
	}

	/**
	 * A card with no account id is local and can be edited; otherwise the edit permission of its
	 * account decides.
	 */
	private boolean canEditCard(ContactWrapper contact) {
		AccountWrapper cardAccount = getAccountForCard(contact);
		return cardAccount == null || cardAccount.isCanEdit();
	}

	private boolean canDeleteCard(ContactWrapper contact) {
		AccountWrapper cardAccount = getAccountForCard(contact);
		return cardAccount == null || cardAccount.isCanDelete();
	}

	/**
	 * Returns null for cards that have no account id, without doing a lookup.
	 */
	private AccountWrapper getAccountForCard(ContactWrapper contact) {
		AccountWrapper account = null;
		if (contact.getAccountId() != null) {
			account = AccountsSingleton.INSTANCE.getAccountById(contact.getAccountId(),
					getApplicationContext());
		}

		return account;
	}

	private AlertDialog createDeleteCardConfirmationDialog(final ContactWrapper contact,
														   final int contactPosition) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.confirm_operation);
		dialogBuilder.setCancelable(true);

		dialogBuilder.setNegativeButton(R.string.alert_button_no, null);

		dialogBuilder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Sync is flagged before the delete, and the sync service is started only
					// after the list and widgets are updated.
					PropertiesManager.setPerformSync(getApplicationContext(), true);
					BcbDAO.getInstance(getApplicationContext()).deleteContact(contact);

					// Relies on the position recorded when the options dialog opened still
					// pointing at this card.
					adapter.removeItem(contactPosition);
					adapter.notifyItemRemoved(contactPosition);

					FlurrySendEventHelper.sendCardDetailsDeleteCard(contact);
					// After the last card is deleted, a reload replaces the empty list with the
					// placeholder or the empty state.
					if (adapter.isEmpty()) {
						getContent();
					}
					// Refreshes the home screen card widgets so that they drop the deleted card.
					CardWidgetProvider.updateAllCardWidgets(getApplicationContext());

					getActivity().startService(SyncBusinessCardsIntentService
							.prepareIntentForSyncProcess(getApplicationContext()));

				} catch (SQLiteCheckedException e) {
					e.printStackTrace();
					BcbDAO.showSQLiteErrorDialog(getActivity());
				}
			}
		});

		dialogBuilder.setMessage(R.string.confirmCardDeleteMessage);
		return dialogBuilder.create();
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// A failed result, a missing purchase, a different SKU, or a purchase that fails
		// isResultOkOrAlreadyOwned all show the error dialog.
		if (!result.isSuccess() || info == null || !info.getSku().equals("mobi.valdalia.newcloud")
				|| !isResultOkOrAlreadyOwned(info)) {
			ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error,
                    R.string.in_app_billing_purchase_failed);

		} else { //success
			// Stores the subscription flags, then closes the host activity and restarts the main
			// pager on a cleared task so that the whole UI reflects the subscription.
			PropertiesManager.setSubscriptionActive(getActivity(), true);
			PropertiesManager.setUserHadSubscription(getActivity(), true);
			ShHelper.Subscription.REMOVE_TAG_UNSUBSCRIBE_BCB_CLOUD();
			getActivity().finish();
			Intent intent = PagerActivity.prepareIntent(getActivity());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// A failed query keeps the previous inventory.
		if (result.isSuccess()) inventory = inv;
	}

	@Override
	public void onFilterComplete(int count) {

	}

	@Override
	public void onCardClick(int position, int id) {
		// The placeholder leads into card creation; a real card opens its details unless a host
		// listener takes the click.
		if (id == PLACEHOLDER_CONTACT_ID) {
			onNewCardOptionSelected();

		} else if (onItemClickListener == null) {
			ContactWrapper contact = adapter.getItem(position);
			startActivity(CardDetailsActivity.prepareIntent(getApplicationContext(), contact, true,
					CardDetailsSource.Value.CARDS_LIST_NORMAL));
		} else {
			onItemClickListener.onCardClick(position, id);
		}
	}

	@Override
	public void onCardLongClick(int position, int id) {
		// Handled the same way as onItemLongClick, for long presses reported by the RecyclerView
		// adapter.
		if (id == PLACEHOLDER_CONTACT_ID) {
			return;
		}

		ContactWrapper item = adapter.getItem(position);
		BaseDialogFragment dialog = CardOptionsDialogFragment.newInstance(item, position);
		FlurrySendEventHelper.sendCardsListContextMenuView();
		ActivityHelper.showFragmentDialog(dialog, getChildFragmentManager());
	}
}
