/*
 * Contract for one kind of row in a RecyclerView over data T: it says whether it handles a
 * position, builds and binds that row's holder, and reports its view-type id.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface AdapterDelegate<T> {

    boolean isForViewType(@NonNull T items, int position);

    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder);

    int getViewType();
}
