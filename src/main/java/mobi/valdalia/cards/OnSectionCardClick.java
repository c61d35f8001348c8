/*
 * Callback for a tap or long press on a card, given by its contact.
 */
package mobi.valdalia.cards;

import mobi.valdalia.model.ContactWrapper;

public interface OnSectionCardClick {
	
	void onCardClick(ContactWrapper item);
	
	void onCardLongClick(ContactWrapper item, int position);

}
