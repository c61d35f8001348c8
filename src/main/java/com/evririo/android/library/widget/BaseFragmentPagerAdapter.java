/*
 * Fragment pager adapter over a list of items that delegates fragment creation to getFragmentItem
 * and can find fragments the pager already created by rebuilding the tag FragmentPagerAdapter
 * gives them.
 */
package com.evririo.android.library.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evririo.android.library.log.Logger;

import java.util.List;

public abstract class BaseFragmentPagerAdapter<T> extends FragmentPagerAdapter {

    protected List<T> items;

    public BaseFragmentPagerAdapter(FragmentManager fm, List<T> items) {
        super(fm);
        if (items == null) {
            throw new IllegalStateException("don't pass null values to BaseAdapter");
        }
        this.items = items;
    }

    @Override
    public final Fragment getItem(int position) {
        return getFragmentItem(position);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Returns null for out-of-range positions instead of throwing.
     */
    public T getItemAtPosition(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void addAll(List<T> items) {
        this.items.addAll(items);
    }

    public void add(T item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Fragment getFragmentInstance(FragmentManager fm, ViewPager pager, int position) {
        Fragment f = null;
        if (pager != null && position >= 0 && position < getCount()) {
            // FragmentPagerAdapter tags each fragment with the pager id and the item id, which
            // here is the position, so pager id 7 and position 2 give "android:switcher:7:2". Null
            // is returned when that fragment has not been created yet or the arguments are out of
            // range.
            String tag = "android:switcher:" + pager.getId() + ":" + position;
            Logger.d("tag = " + tag);
            f = fm.findFragmentByTag(tag);
        }
        if (f == null) {
            Logger.d("fragment is null");
        }
        return f;
    }

    public Fragment getCurrentFragmentInstance(FragmentManager fm, ViewPager pager) {
        // pager must not be null, since its current item is read before getFragmentInstance checks
        // it.
        return getFragmentInstance(fm, pager, pager.getCurrentItem());
    }

    public abstract Fragment getFragmentItem(int position);

}
