/*
 * Result of a business-card sync: lists of new, updated and deleted cards, plus a sync date. The
 * helpers combine the new and updated lists into one count or one list, treating a null list as
 * empty. The deleted-cards getter substitutes an empty list for null.
 */
package mobi.valdalia.cloud.model;

import com.evririo.android.library.network.Response;

import java.util.ArrayList;
import java.util.List;

public class SyncBusinessCardsResponse extends Response {
    private List<BusinessCardWrapper> newBusinessCards;

    private List<BusinessCardWrapper> updatedBusinessCards;

    private List<BusinessCardWrapper> deletedBusinessCards;

    private Long syncDate;

    public List<BusinessCardWrapper> getNewBusinessCards() {
        return newBusinessCards;
    }

    public void setNewBusinessCards(List<BusinessCardWrapper> newBusinessCards) {
        this.newBusinessCards = newBusinessCards;
    }

    public List<BusinessCardWrapper> getUpdatedBusinessCards() {
        return updatedBusinessCards;
    }

    public void setUpdatedBusinessCards(List<BusinessCardWrapper> updatedBusinessCards) {
        this.updatedBusinessCards = updatedBusinessCards;
    }

    public List<BusinessCardWrapper> getDeletedBusinessCards() {
        // A null field yields a fresh empty list that is not stored, so adding to it does not
        // change this response.
        if( deletedBusinessCards != null ) {
            return deletedBusinessCards;
        } else {
            return new ArrayList<BusinessCardWrapper>();
        }
    }

    public void setDeletedBusinessCards(List<BusinessCardWrapper> deletedBusinessCards) {
        this.deletedBusinessCards = deletedBusinessCards;
    }

    public Long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Long syncDate) {
        this.syncDate = syncDate;
    }

    /**
     * Counts without building a list and matches getNewAndUpdatedCards().size(). Example: 3 new
     * cards and a null updated list give 3.
     */
    public int getNewAndUpdatedCardsCount() {
        int count = 0;
        if( newBusinessCards != null ) {
            count = newBusinessCards.size();
        }
        if( updatedBusinessCards != null ) {
            count += updatedBusinessCards.size();
        }
        return count;
    }

    /**
     * New cards come before updated ones, and a card present in both lists appears twice.
     */
    public List<BusinessCardWrapper> getNewAndUpdatedCards() {
        List<BusinessCardWrapper> cards = new ArrayList<>();
        if( newBusinessCards != null ) {
            cards.addAll( newBusinessCards );
        }
        if( updatedBusinessCards != null ) {
            cards.addAll( updatedBusinessCards );
        }
        return cards;
    }
}
