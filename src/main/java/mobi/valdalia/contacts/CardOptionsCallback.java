/*
 * Callback through which the contact options dialog hands back the chosen option, the contact and
 * its list position.
 */
package mobi.valdalia.contacts;

import mobi.valdalia.cards.CardOptions;
import mobi.valdalia.model.ContactWrapper;

public interface CardOptionsCallback {

    public void onCardOptionSelected(CardOptions cardOption, ContactWrapper contact, int contactPosition);

}
