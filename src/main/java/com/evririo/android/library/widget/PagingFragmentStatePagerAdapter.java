/*
 * Pages one fragment per loaded item and, when the last loaded page is requested while the
 * expected total is larger, asks for the next page before building that fragment. The list methods
 * change the list in place or swap it, and none of them notifies the pager itself.
 */
package com.evririo.android.library.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evririo.android.library.log.Logger;

import java.util.List;

public abstract class PagingFragmentStatePagerAdapter<T> extends FragmentStatePagerAdapter implements AdapterInterface<T> {

    protected List<T> items;

    private int totalCount;

    private final EndlessAdapterInterface<T> endlessInterface;

    public PagingFragmentStatePagerAdapter(FragmentManager fm, List<T> items, EndlessAdapterInterface<T> endlessInterface) {
        super(fm);
        this.items = items;
        this.endlessInterface = endlessInterface;
    }

    @Override
    public Fragment getItem(int position) {
        // load next page if reach end of current list
        if (null != endlessInterface && position == getCount() - 1 && totalCount > getCount()) {
            Logger.d("getItemsNextPage in adapter");
            endlessInterface.getItemsNextPage(items);
        }

        return getFragmentItem(position);
    }

    public abstract Fragment getFragmentItem(int position);

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public List<T> getItems() {
        return items;
    }

    @Override
    public void removeItem(int deleteUser) {
        // Removes by index, so every later item moves one position down.
        items.remove(deleteUser);
    }

    @Override
    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public void addAll(List<T> items) {
        this.items.addAll(items);
    }

    @Override
    public void add(T item) {
        this.items.add(item);
    }

    @Override
    public void clear() {
        this.items.clear();
    }
}
