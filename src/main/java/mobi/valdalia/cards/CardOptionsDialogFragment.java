/*
 * Presents a titled list of actions for one contact card and reports the chosen action, together
 * with the contact and its list position, to a callback found when the fragment attaches. Before
 * building the list it reloads the contact from the database by id, falling back to the copy
 * stored in the arguments. The NFC option is offered only when that contact has a cloud id. Each
 * row shows a theme-supplied icon on a background that alternates by position.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.contacts.CardOptionsCallback;
import mobi.valdalia.model.ContactWrapper;

public class CardOptionsDialogFragment extends BaseDialogFragment
{
	private static final String CONTACT = "contact";
	private static final String CONTACT_POSITION = "contactPosition";
	/**
	 * Set in onAttach, which throws if neither the activity nor a parent fragment implements the
	 * interface.
	 */
	private CardOptionsCallback callback;

	public static CardOptionsDialogFragment newInstance(ContactWrapper contact, int contactPosition)
	{
		Bundle args = new Bundle();
		args.putSerializable(CONTACT, contact);
		args.putInt(CONTACT_POSITION, contactPosition);
		CardOptionsDialogFragment f = new CardOptionsDialogFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public AlertDialog onCreateDialog(final Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		prepareBuilder(builder);
		AlertDialog dialog = builder.create();

		dialog.getListView();

		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The activity is checked first, so it wins over a parent fragment that also implements
		// the callback.
		if (activity instanceof CardOptionsCallback)
		{
			callback = (CardOptionsCallback) activity;
		}
		else if (getParentFragment() instanceof CardOptionsCallback)
		{
			callback = (CardOptionsCallback) getParentFragment();
		}
		else
		{
			throw new IllegalStateException(activity.getClass().getSimpleName() + " must implement " + CardOptionsCallback.class.getSimpleName());
		}
	}

	protected void prepareBuilder(AlertDialog.Builder builder)
	{
		List<CardOptions> items = new ArrayList<>();

		ContactWrapper contact = (ContactWrapper) getArguments().getSerializable(CONTACT);

		// The stored copy may be out of date, so the current record is read by id; a contact
		// without an id is used exactly as it was passed.
		if (contact != null && contact.getContactId() != null) {
			try {
				contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contact.getContactId());
			} catch (SQLiteCheckedException e) {
				e.printStackTrace();
				// On a database error the serialized copy from the arguments is used instead, so
				// the dialog still opens.
				contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
			}
		}

		// The order of adds fixes both the row order and the indices the click listener receives:
		// with a cloud id they are 0 NFC, 1 edit, 2 delete; without one, 0 edit, 1 delete.
		if(contact.getCloudId() != null){
			items.add(CardOptions.SAVE_ON_NFC_TAG);
		}
		items.add(CardOptions. EDIT);
		items.add(CardOptions.DELETE);

		int contactPosition = getArguments().getInt(CONTACT_POSITION);
		final CardOptionsAdapter adapter = new CardOptionsAdapter(getActivity(), items);

		builder.setTitle(R.string.select_action);
		// The adapter and the listener get the same list, so a clicked index maps to the option
		// shown in that row.
		builder.setAdapter(adapter, new OnCardOptionClickListener(contact, contactPosition, items));
		builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ActivityHelper.dismissDialog(dialog);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Renders each option as a single text row with a left icon and a striped background.
	 */
	private static class CardOptionsAdapter extends BaseAdapter<CardOptions>
	{
		private final int saveOnNfcTagDrawableResId;
		private final int editDrawableResId;
		private final int deleteDrawableResId;
		
		public CardOptionsAdapter(Activity activity, List<CardOptions> items){
			super(activity, items);

			// Icon ids are read from theme attributes so each theme can supply its own; an
			// attribute the theme does not define yields 0. Each TypedArray is recycled before the
			// next one is obtained.
			TypedArray defaultThemeAttrs = activity.obtainStyledAttributes(new int[]{R.attr.bcb_card_nfc});
			saveOnNfcTagDrawableResId = defaultThemeAttrs.getResourceId(0, 0);
			defaultThemeAttrs.recycle();

			defaultThemeAttrs = activity.obtainStyledAttributes(new int[]{R.attr.bcb_card_edit});
			editDrawableResId = defaultThemeAttrs.getResourceId(0, 0);
			defaultThemeAttrs.recycle();

			defaultThemeAttrs = activity.obtainStyledAttributes(new int[]{R.attr.bcb_card_delete});
			deleteDrawableResId = defaultThemeAttrs.getResourceId(0, 0);
			defaultThemeAttrs.recycle();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_universal_text, null);
			}

			TextView text = (TextView) convertView;
			CardOptions cardOptions = items.get(position);

			// 0 means no icon; SAVE_TO_CARD_HOLDER matches no branch below and is shown without
			// one.
			int leftDrawableId = 0;
			if(cardOptions == CardOptions.SAVE_ON_NFC_TAG){
				leftDrawableId = saveOnNfcTagDrawableResId;
			}
			if(cardOptions == CardOptions.EDIT){
				leftDrawableId = editDrawableResId;
			}
			if(cardOptions == CardOptions.DELETE){
				leftDrawableId = deleteDrawableResId;
			}

			text.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, 0, 0, 0);
			text.setText(cardOptions.getOptionTitleResId());
			text.setTextColor(textColorDark);
			// Odd rows are grey and even rows are set back to transparent, which matters because a
			// recycled view keeps the color of its previous row.
			if (position % 2 != 0)
			{
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.rColorItemGray));
			}
			else
			{
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.TRANSPARENT));
			}
			return convertView;
		}
	}

	/**
	 * Carries the contact, its position and the displayed list so a tap can be resolved to an
	 * option.
	 */
	private final class OnCardOptionClickListener implements DialogInterface.OnClickListener
	{
		private final ContactWrapper contact;
		private final int contactPosition;
		private List<CardOptions> items;

		public OnCardOptionClickListener(ContactWrapper contact, int contactPosition, List<CardOptions> items){

			this.contact = contact;
			this.contactPosition = contactPosition;
			this.items = items;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// which is the row index, and it matches the list index because the adapter shows this
			// same list in order.
			callback.onCardOptionSelected(items.get(which), contact, contactPosition);
			ActivityHelper.dismissDialog(dialog);

		}
	}

}
