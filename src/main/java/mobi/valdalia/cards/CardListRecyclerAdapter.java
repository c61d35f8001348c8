/*
 * Shows contacts' card bitmaps in a RecyclerView and reports taps and long taps with the item's
 * contact id. Two lists are kept: originalItems holds every contact and items holds what is shown;
 * they are one list until the filter replaces items with its matches. addItem and removeItem
 * change both when they differ, locking on the adapter as the filter does when it copies
 * originalItems on its worker thread. A search matches when every word appears, ignoring accents
 * and case, in at least one of the contact's text fields.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evririo.android.library.app.BcbApplication;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.valdalia.R;
import mobi.valdalia.model.ContactWrapper;

/** Card images with a search filter; contact id -2 is the "create a card" placeholder. */
public class CardListRecyclerAdapter extends RecyclerView.Adapter<CardListRecyclerAdapter.ViewHolder> implements Filterable {

	private final Activity activity;
	private final RequestManager requestManager;
	private final OnCardClick onCardClick;
	/**
	 * The shown list; after filtering it is a separate list from originalItems.
	 */
	protected List<ContactWrapper> items;
	private List<ContactWrapper> originalItems;
	private Filter filter;

	public CardListRecyclerAdapter(Activity activity, List<ContactWrapper> items, RequestManager requestManager, OnCardClick onCardClick) {
		this.activity = activity;
		this.requestManager = requestManager;
		this.onCardClick = onCardClick;
		setItems(items);
	}

	/**
	 * Tries the contact's card bitmap url under the business-cards directory first, then a file
	 * named bitmap in the contact's own directory; that fallback is returned even if it does not
	 * exist either.
	 */
	public static File getCardBitmapFile(Context context, ContactWrapper item) {
		String businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(context);
		File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
		if (!bitmapFile.exists()) {
			bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
		}
		return bitmapFile;
	}

	/**
	 * Subclasses may return another row layout; it may lack create_info_text, which
	 * onBindViewHolder tolerates.
	 */
	protected int getItemLayout() {
		return R.layout.item_simple_card_image;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Both Glide caches are skipped so a card image rewritten at the same path is reloaded
		// instead of shown from a stale cache.
		requestManager.load(getCardBitmapFile(activity, items.get(position))).diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true).into(holder.image);
		if (holder.createInfoText != null) {
			// The create hint is visible only on the row whose id equals
			// CardsListFragment.PLACEHOLDER_CONTACT_ID.
			holder.createInfoText.setVisibility(getId(position) == CardsListFragment.PLACEHOLDER_CONTACT_ID ? View.VISIBLE : View.GONE);
		}
	}

	protected void onItemClick(int position, boolean longClick) {
		// The long contact id is narrowed to int for the callback.
		int id = (int) getId(position);
		if (longClick) {
			onCardClick.onCardLongClick(position, id);
		} else {
			onCardClick.onCardClick(position, id);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public long getId(int position) {
		// Items without a contact id report their position instead, e.g. the row at position 3
		// reports 3.
		Long contactId = items.get(position).getContactId();
		return contactId != null ? contactId : position;
	}

	public ContactWrapper getItem(int position) {
		return items.get(position);
	}

	public List<ContactWrapper> getItems() {
		return items;
	}

	/**
	 * Both fields point at the same list, which discards any active filter.
	 */
	public void setItems(List<ContactWrapper> items) {
		this.items = items;
		originalItems = items;
	}

	public void clear() {
		setItems(new ArrayList<ContactWrapper>());
	}

	public void addItem(ContactWrapper item) {
		// Same lock that performFiltering takes while copying originalItems.
		synchronized (this) {
			items.add(item);
			// With no filter active both fields name one list, so adding to each would insert the
			// item twice.
			if (originalItems != items) {
				originalItems.add(item);
			}
		}
	}

	public void removeItem(int position) {
		synchronized (this) {
			ContactWrapper item = items.remove(position);
			// Removed by object from the full list, since positions differ between the filtered
			// and full lists.
			if (originalItems != items) {
				originalItems.remove(item);
			}
		}
	}

	@Override
	public Filter getFilter() {
		// Created lazily and reused, so all filter requests share one Filter instance.
		if (filter == null) {
			filter = new CardsFilter();
		}
		return filter;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final ImageView image;
		final View createInfoText;

		ViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.image);
			createInfoText = itemView.findViewById(R.id.create_info_text);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION occurs while a row is being removed or the data is changing; such taps
			// are dropped.
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				onItemClick(getAdapterPosition(), false);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				onItemClick(getAdapterPosition(), true);
			}
			// Returning true consumes the long press, so no ordinary click follows.
			return true;
		}
	}

	private class CardsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// A null or empty query yields originalItems itself, so publishing it makes both
			// fields one list again.
			List<ContactWrapper> filteredItems = originalItems;
			if (constraint != null && constraint.length() != 0) {
				List<ContactWrapper> snapshot;
				synchronized (CardListRecyclerAdapter.this) {
					// Runs on Filter's worker thread; copying under the adapter lock keeps
					// concurrent addItem or removeItem calls from changing the list while it is
					// iterated.
					snapshot = new ArrayList<>(originalItems);
				}
				filteredItems = new ArrayList<>();
				for (ContactWrapper item : snapshot) {
					if (matches(item, constraint.toString())) {
						filteredItems.add(item);
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = filteredItems;
			results.count = filteredItems.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; replaces the shown list and redraws every row.
			items = (List<ContactWrapper>) results.values;
			notifyDataSetChanged();
		}

		private boolean matches(ContactWrapper c, String constraint) {
			String[] fields = {c.getUserName(), c.getUserSurname(), c.getUserPhoneLandline(), c.getUserPhoneMobile(),
					c.getCompanyName(), c.getCompanyPhoneLandline(), c.getCompanyPhoneMobile(), c.getCompanyEmail(),
					c.getUserEmail(), c.getUserCorporateTitle(), c.getMetadata(), c.getPhonesNormalized(), c.getKeywords(),
					c.getCompanyFax(), c.getCompanyWebsite(), c.getCompanyAddress(), c.getCompanyCity(), c.getCompanyCountry(),
					c.getCompanyPostcode(), c.getCompanyNip(), c.getFacebook(), c.getGooglePlus(), c.getLinkedIn(),
					c.getSkype(), c.getTwitter(), c.getYoutube()};
			// Each space-separated word must occur in some field: "sales berlin" matches a contact
			// with sales in the title and Berlin as city, but not one with only the title.
			for (String term : constraint.trim().split(" +")) {
				String normalizedTerm = normalize(term);
				boolean found = false;
				for (String field : fields) {
					// found accumulates over all fields, and null fields never match.
					found |= field != null && normalize(field).contains(normalizedTerm);
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}

		private String normalize(String value) {
			// ł and Ł are mapped by hand because NFD does not split them into a letter and a mark;
			// the rest is decomposed, non-ASCII removed and upper-cased, so "Łódź" and "lodz" both
			// become LODZ, and a word made only of non-ASCII letters becomes empty and matches any
			// non-null field.
			return Normalizer.normalize(value.replace('\u0142', 'l').replace('\u0141', 'L'), Normalizer.Form.NFD)
					.replaceAll("[^\\p{ASCII}]", "").toUpperCase(Locale.ENGLISH);
		}
	}
}
