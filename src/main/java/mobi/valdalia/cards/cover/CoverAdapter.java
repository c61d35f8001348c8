/*
 * Pages through a list of contacts, creating one CoverFragment per position. The page count
 * follows the size of the list passed to the constructor, which is stored by reference rather than
 * copied.
 */
package mobi.valdalia.cards.cover;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import mobi.valdalia.model.ContactWrapper;

public class CoverAdapter extends FragmentPagerAdapter {

    private final List<ContactWrapper> items;

    public CoverAdapter(FragmentManager fm, List<ContactWrapper> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
         return CoverFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
