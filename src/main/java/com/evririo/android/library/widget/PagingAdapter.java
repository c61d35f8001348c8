/*
 * Lists loaded items plus, while the expected total exceeds what is loaded, one trailing paging
 * row whose drawing requests the next page. Count, item and view type all compare a position with
 * the size of the inherited items list, and the final getItemView sends each row to one of the two
 * abstract view methods.
 */
package com.evririo.android.library.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mobi.valdalia.R;

/**
 * Adapter for {@link ListView} with endless possibility
 * 
 */
public abstract class PagingAdapter<T> extends BaseAdapter<T> {

    private static final int NORMAL_ITEM = 0;
    private static final int PAGING_ITEM = 1;

    private final EndlessAdapterInterface<T> endlessInterface;

    /**
     * Expected number of items overall; it stays 0 until setTotalCount is called, and while it is
     * not above the loaded size no paging row appears.
     */
    private int totalCount;

    public PagingAdapter(Activity activity, List<T> items, EndlessAdapterInterface<T> endlessInterface) {
        super(activity, items);
        this.endlessInterface = endlessInterface;
    }

    @Override
    public int getCount() {
        // With 20 loaded and a total of 50 this gives 21; with a total of 20 or less it stays 20.
        int count = items.size() + 1;
        if (totalCount <= items.size()) {
            count = items.size();
        }
        return count;
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the loaded size are the paging row, which has no item.
        T item = null;
        if (position < items.size()) {
            item = items.get(position);
        }
        return item;
    }

    @Override
    public final View getItemView(int position, View convertView, ViewGroup parent,LayoutInflater inflater, Context activity) {
        View view;
        if (getItemViewType(position) == PAGING_ITEM) {
            view = getPagingItemView(position, convertView, parent,inflater, activity);
            if (endlessInterface != null) {
                // Runs every time the paging row's view is built, handing over the loaded list for
                // the next page to be added to.
                endlessInterface.getItemsNextPage(items);
            }
        } else {
            view = getNormalItemView(position, convertView, parent,inflater, activity);
        }
        return view;
    }

    public abstract View getPagingItemView(int position, View convertView, ViewGroup parent,LayoutInflater inflater, Context activity);

    public abstract View getNormalItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context activity);

    protected View getPagingItemDefaultView(LayoutInflater inflater,Context activity) {
        return inflater.inflate(R.layout.item_progress, null);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = NORMAL_ITEM;
        // Only positions past the loaded items count as paging rows, including when none is
        // loaded yet.
        if ((items != null) && (position >= items.size())) {
            type = PAGING_ITEM;
        }
        return type;
    }
    
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

}
