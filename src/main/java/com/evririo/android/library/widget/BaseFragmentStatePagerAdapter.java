/*
 * Pager adapter over a list of items, whose subclasses create the fragment for each position.
 * FragmentStatePagerAdapter saves and destroys fragments that are out of view.
 */
package com.evririo.android.library.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/** BaseFragmentPagerAdapter's item list on a FragmentStatePagerAdapter. */
public abstract class BaseFragmentStatePagerAdapter<T> extends FragmentStatePagerAdapter {

    protected List<T> items;

    public BaseFragmentStatePagerAdapter(FragmentManager fm, List<T> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public final Fragment getItem(int position) {
        return getFragmentItem(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public List<T> getItems() {
        return items;
    }

    public T getItemAtPosition(int position) {
        // Positions out of range give null, but unlike getCount, a null list throws here.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setItems(List<T> items) {
        // Does not call notifyDataSetChanged, so the pager sees the new list only when that is
        // called.
        this.items = items;
    }

    public abstract Fragment getFragmentItem(int position);
}
