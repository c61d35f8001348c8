/*
 * Shows a plain Field as one row with its type's icon and its name, and reports a tap on that row
 * to the callback. The adapter uses isForViewType and getViewType to route items here. createRow
 * and bindRow are also used by ExpandableFieldItemDelegate, which builds its group header with
 * them.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview.delegates;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.internal.wysiwyg.expandablerecyclerview.AdapterDelegate;
import com.evririo.internal.wysiwyg.expandablerecyclerview.FieldCallback;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.Field;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldItem;

import mobi.valdalia.R;

/**
 * A plain field row: its icon and name; a tap selects the field.
 */
public class FieldItemDelegate implements AdapterDelegate<FieldItem> {

    /**
     * Returned by getViewType so the adapter can pair the holders it creates with this delegate.
     */
    private final int viewType;
    protected final FieldCallback callback;
    protected final Context context;

    public FieldItemDelegate(int viewType, FieldCallback callback, Context context) {
        this.viewType = viewType;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public boolean isForViewType(@NonNull FieldItem items, int position) {
        // Only Field items are claimed, so groups fall to the expandable delegate.
        return items instanceof Field;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new FieldViewHolder(createRow());
    }

    @Override
    public void onBindViewHolder(@NonNull final FieldItem items, int position, @NonNull RecyclerView.ViewHolder holder) {
        bindRow(holder.itemView, items);
        // Set again on every bind, so a recycled row always reports the item now bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item captured at bind time is what the callback receives.
                callback.onFieldSelected(items);
            }
        });
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    /**
     * Inflating with row as the parent attaches the item_with_icon layout inside it, and the row's
     * full-width layout params let it fill the list.
     */
    protected LinearLayout createRow() {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.item_with_icon, row);
        return row;
    }

    /**
     * The row must contain views with the ids picture and fieldName; the icon comes from the
     * item's type and the text from its name.
     */
    protected void bindRow(View row, FieldItem item) {
        ((ImageView) row.findViewById(R.id.picture)).setImageResource(item.getType().getImageRes());
        ((TextView) row.findViewById(R.id.fieldName)).setText(item.getName());
    }

    /**
     * Holds nothing beyond the row, because binding reads its views by id.
     */
    private static class FieldViewHolder extends RecyclerView.ViewHolder {

        FieldViewHolder(View itemView) {
            super(itemView);
        }
    }
}
