/*
 * Shows a dialog listing share targets passed in at creation and hands the one the user taps to a
 * ShareCallback taken from the host activity or parent fragment. The list travels in the arguments
 * bundle and is read back each time the dialog is built. A row tap notifies the callback, while
 * the Close button dismisses the dialog.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import mobi.valdalia.R;

public class CardShareListFragment extends BaseDialogFragment
{
	/**
	 * Set in onAttach; it stays null when neither the context nor a parent fragment implements
	 * ShareCallback.
	 */
	private ShareCallback callback;
	private List<ShareType> items;

	public static CardShareListFragment newInstance(ArrayList<ShareType> items)
	{
		Bundle args = new Bundle();
		// Taking an ArrayList lets the list be stored as a Serializable, so it survives the
		// fragment being recreated from its arguments.
		args.putSerializable("items", items);
		CardShareListFragment fragment = new CardShareListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	public interface ShareCallback
	{
		void onShareSelect(ShareType shareType);
	}

	@NonNull
	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.menu_share);

		//noinspection unchecked
		ArrayList<ShareType> items = (ArrayList<ShareType>) getArguments().getSerializable("items");
		// This local list shadows the field; the adapter and the click listener share it, so which
		// maps straight to the tapped row's item.
		ShareTypeAdapter adapter = new ShareTypeAdapter(getActivity(), items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ShareType item = items.get(which);
				callback.onShareSelect(item);
			}
		});

		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ActivityHelper.dismissFragmentDialog(CardShareListFragment.this);
			}
		});

		return builder.create();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The context is checked before the parent fragment, so a host activity that implements
		// the interface takes precedence.
		if (context instanceof ShareCallback)
		{
			callback = (ShareCallback) context;
		}
		else if (getParentFragment() instanceof ShareCallback)
		{
			callback = (ShareCallback) getParentFragment();
		}
	}

	private static class ShareTypeAdapter extends BaseAdapter<ShareType>
	{
		public ShareTypeAdapter(Activity activity, List<ShareType> items)
		{
			super(activity, items);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; rows are matched to items by position, not by id.
			return 0;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_universal_text, null);
			}

			TextView text = (TextView) convertView;
			ShareType item = items.get(position);
			text.setText(item.getTitleResId());
			text.setTextColor(textColorDark);

			// Odd rows are grey and even rows are set back to transparent, so a recycled view
			// never keeps the color of its previous row.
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
}
