/*
 * Pager adapter that turns each folder in the list into the fragment for its page. The my-cards
 * folder gets the cards list. The various contact folder kinds share the contacts list fragment,
 * which is given the folder. Nearby, last-seen and imported folders each get their own list. Page
 * titles are the folder names. myCardsPosition is fixed when the adapter is built, and the pager
 * fragment uses it for its start page and its menu choice.
 */
package mobi.valdalia;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.widget.BaseFragmentStatePagerAdapter;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;

import java.util.List;

import mobi.valdalia.beacon.BeaconListFragment;
import mobi.valdalia.beacon.lastseen.LastSeenBeaconsListFragment;
import mobi.valdalia.cards.CardsListFragment;
import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.contacts.ContactsListFragment;
import mobi.valdalia.contacts.ImportedContactsListFragment;

public class BcbPagerAdapter<T extends BcbFoldersWrapper> extends BaseFragmentStatePagerAdapter<T> {

    /**
     * Page index of my-cards: 2 when Bluetooth LE is available, 0 otherwise. It comes from the
     * device and not from the folder list, and setItems does not recompute it.
     */
    public int myCardsPosition;

    public BcbPagerAdapter(FragmentManager fm, final List<T> items, Context context) {
        super(fm, items);
        myCardsPosition = BTNFCUtils.isBtLeAvailable(context) ? 2 : 0;
    }

    @Override
    public Fragment getFragmentItem(int position) {
        T folder = getItemAtPosition(position);
        BaseFragment fragment;

        // The checks run in this order and the first match wins. A folder that matches none
        // throws, so each new folder kind needs a branch here.
        if (folder.isMyCardsFolder()) {
            fragment = CardsListFragment.newInstance();
        } else if (folder.isAllCardsFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isNewCardsFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isScannedCardsFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isWithoutOcrCardsFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isPersonalCardsFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isAccountCardsFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isCustomFolder()) {
            fragment = ContactsListFragment.newInstance(folder);
        } else if (folder.isNearbyFolder()) {
            fragment = BeaconListFragment.newInstance();
        } else if (folder.isLastSeenFolder()) {
            fragment = LastSeenBeaconsListFragment.newInstance();
        } else if (folder.isImportedContactsFolder()) {
            fragment = ImportedContactsListFragment.newInstance();
        } else {
            // A RuntimeException here surfaces while the pager builds the page, not when the
            // folder list is loaded.
            throw new RuntimeException("Can't instantiate Fragment in BcbPagerAdapter#getFragmentItem");
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Title for the page at this index, taken from the same folder list the fragments are
        // built from.
        return items.get(position).getName();
    }

    /**
     * Walks the folders in list order and returns the index of the first nearby folder. If there
     * is none, it logs an error and returns 0, the first page.
     */
    public int getNearbyFolderPosition() {
        for (T folder : getItems()) {
            if (folder.isNearbyFolder()) {
                return getItems().indexOf(folder);
            }
        }
        Logger.e("Can't find position for nearby folder. Return 0");
        return 0;
    }
}
