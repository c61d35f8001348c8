/*
 * Callback for a tap or long press on a card, given by section and position.
 */
package mobi.valdalia.cards;

public interface OnCardClick {
	
	void onCardClick(int section, int position);
	
	void onCardLongClick(int section, int position);

}
