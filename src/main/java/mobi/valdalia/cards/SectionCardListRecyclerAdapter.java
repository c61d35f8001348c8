/*
 * Extends the card list adapter with sticky section headers and routes item clicks to an
 * OnSectionCardClick listener. getHeaderText picks the field that matches the current sort and
 * returns its first letter in upper case. getHeaderId and onBindHeaderViewHolder both rely on it,
 * so items with the same letter share one header. Until setSort is called, contactSort is null,
 * and getHeaderText returns null for every position.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.bumptech.glide.RequestManager;

import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.model.ContactWrapper;

/** Cards under sticky headers with the first letter of the sorted field; other sorts get one 1-pixel header. */
public class SectionCardListRecyclerAdapter extends CardListRecyclerAdapter implements StickyHeaderAdapter {

	private final OnSectionCardClick onSectionCardClick;
	private ContactWrapper.ContactsSort contactSort;

	public SectionCardListRecyclerAdapter(Activity activity, List<ContactWrapper> items, RequestManager requestManager,
										  OnSectionCardClick onSectionCardClick) {
		super(activity, items, requestManager, null);
		this.onSectionCardClick = onSectionCardClick;
	}

	public void setSort(ContactWrapper.ContactsSort contactSort) {
		// A null argument falls back to the default sort, so after setSort the field is not null.
		this.contactSort = contactSort == null ? ContactWrapper.ContactsSort.getDefaultContactSort() : contactSort;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_contacts_list;
	}

	@Override
	protected void onItemClick(int position, boolean longClick) {
		if (longClick) {
			// A long click passes the position along with the item; a short click passes only the
			// item.
			onSectionCardClick.onCardLongClick(getItem(position), position);
		} else {
			onSectionCardClick.onCardClick(getItem(position));
		}
	}

	public String getHeaderText(int position) {
		String value;
		ContactWrapper item = getItem(position);
		if (contactSort == ContactWrapper.ContactsSort.COMPANY_NAME) {
			value = item.getCompanyName();
		} else if (contactSort == ContactWrapper.ContactsSort.USER_SURNAME) {
			value = item.getUserSurname();
		} else if (contactSort == ContactWrapper.ContactsSort.USER_NAME) {
			value = item.getUserName();
		} else {
			return null;
		}
		// A null or empty field value gives a single space, so all such items share one header.
		// For example, surname "smith" under USER_SURNAME gives "S".
		return value != null && value.length() > 0 ? value.substring(0, 1).toUpperCase() : " ";
	}

	@Override
	public long getHeaderId(int position) {
		String headerText = getHeaderText(position);
		// The header id is the character code of the header letter: "S" gives 83 and the space
		// gives 32. A null text gives 0, so every item under an unlettered sort shares one header.
		return headerText == null ? 0 : headerText.charAt(0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the
		// inflated header layout.
		return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts_header, parent, false)) {
		};
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		String headerText = getHeaderText(position);
		// A null text shrinks the header to 1 pixel; a letter lets the header size itself to its
		// content.
		holder.itemView.getLayoutParams().height = headerText == null ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
		((TextView) holder.itemView.findViewById(R.id.text)).setText(headerText);
	}
}
