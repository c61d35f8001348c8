/*
 * Adapter for a sticky-header contacts list that shows each card's saved bitmap from the business
 * cards directory. Rows are grouped under headers keyed by the first letter of the surname. Images
 * can be switched off and back on with removeImages and restoreImages, which refresh the list only
 * when that state actually changes.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.android.common.imageloader.ImageDownloader;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.widget.BaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.model.ContactWrapper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsListAdapter<T extends ContactWrapper> extends BaseAdapter<T> implements StickyListHeadersAdapter {
	/**
	 * When true, rows clear their image and background instead of loading the card bitmap.
	 */
	private boolean removeImages = false;
	private final DisplayImageOptions options;
	private String businessCardsPath;

	public ContactsListAdapter(Activity activity, List<T> items) {
		super(activity, items);

		options = getDisplayImageOptions();
		businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(activity);
	}

	@Override
	public long getItemId(int position) {
		// Falls back to the position when the item or its contact id is null, so every row still
		// gets an id.
		long contactId = position;
		T item = getItem(position);
		if (item != null && item.getContactId() != null) {
			contactId = item.getContactId();
		}
		return contactId;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.item_simple_card_image, parent, false);
		}

		T item = getItem(position);
		ImageView imageView = (ImageView) v.findViewById(R.id.image);

		//the "create a new card" info text is shown only for the placeholder contact
		View infoText = v.findViewById(R.id.create_info_text);
		infoText.setVisibility(item.getContactId() != null && item.getContactId() == CardsListFragment.PLACEHOLDER_CONTACT_ID ? View.VISIBLE : View.GONE);

		if (!removeImages) {
			imageView.setBackgroundColor(halfTransparentBackgroundColor);
			// Tries the card's own bitmap path first; if that file is missing, it uses a file
			// named bitmap inside the card's directory.
			File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
			if (!bitmapFile.exists()) {
				bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
			}
			String url = "file:/" + bitmapFile.getAbsolutePath();
			ImageDownloader.downloadImage(url, imageView, options, context);
		} else {
			imageView.setBackgroundDrawable(null);
			imageView.setImageDrawable(null);
		}
		return v;
	}

	public void removeImages() {
		if (!removeImages) {
			removeImages = true;
			notifyDataSetChanged();
		}
	}

	public void restoreImages() {
		if (removeImages) {
			removeImages = false;
			notifyDataSetChanged();
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			v = getLayoutInflater().inflate(R.layout.item_contacts_header, parent, false);
		}

		TextView text = (TextView) v.findViewById(R.id.text);
		text.setText(((ContactWrapper) getItem(position)).getUserSurname().subSequence(0, 1));

		return v;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the character code of the surname's first letter, so all surnames
		// starting with S share id 83; lowercase s gives 115, so case splits headers.
		return ((ContactWrapper) getItem(position)).getUserSurname().subSequence(0, 1).charAt(0);
	}
}
