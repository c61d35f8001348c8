/*
 * List operations that BaseAdapter implements on the item list it holds.
 */
package com.evririo.android.library.widget;

import java.util.List;

public interface AdapterInterface<T> {

    public List<T> getItems();

    public void setItems(List<T> items);

    public void addAll(List<T> items);

    public void add(T item);

    public void clear();

    public void removeItem(int position);
}
