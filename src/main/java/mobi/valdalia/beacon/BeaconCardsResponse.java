/*
 * Response type that only adds a list of business card wrappers, read and written through a plain
 * getter and setter; the list is null until set.
 */
package mobi.valdalia.beacon;

import com.evririo.android.library.network.Response;

import java.util.List;

import mobi.valdalia.cloud.model.BusinessCardWrapper;

public class BeaconCardsResponse extends Response {

    private List<BusinessCardWrapper> cards;

    public List<BusinessCardWrapper> getCards() {
        return cards;
    }

    public void setCards(List<BusinessCardWrapper> cards) {
        this.cards = cards;
    }
}
