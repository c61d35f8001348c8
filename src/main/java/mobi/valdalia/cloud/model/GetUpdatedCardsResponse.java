/*
 * Response holding a list of business cards; the field is package-private, so same-package code
 * can read it without the getter.
 */
package mobi.valdalia.cloud.model;

import com.evririo.android.library.network.Response;

import java.util.List;

public class GetUpdatedCardsResponse  extends Response {
	List<BusinessCardWrapper> cards;

	public List<BusinessCardWrapper> getCards() {
		return cards;
	}

	public void setCards( List<BusinessCardWrapper> cards ) {
		this.cards = cards;
	}
	
}
