/*
 * Shows a FieldExpandable as a vertical group: a header row, then a container of child field views
 * that starts hidden. Rows are built by the base class's createRow and bindRow. Binding fills the
 * header, makes a header tap toggle the children, and rebuilds one clickable NestedFieldView per
 * child, each reporting its own field to the callback.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview.delegates;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evririo.internal.wysiwyg.expandablerecyclerview.FieldCallback;
import com.evririo.internal.wysiwyg.expandablerecyclerview.NestedFieldView;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldExpandable;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldItem;

/**
 * A group row: a tap on its header shows or hides its children, a tap on a child selects that field.
 */
public class ExpandableFieldItemDelegate extends FieldItemDelegate {

    public ExpandableFieldItemDelegate(int viewType, FieldCallback callback, Context context) {
        super(viewType, callback, context);
    }

    @Override
    public boolean isForViewType(@NonNull FieldItem items, int position) {
        // Claims only FieldExpandable items; FieldItemDelegate claims plain Field items.
        return items instanceof FieldExpandable;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The header is child 0 and the children container is child 1; onBindViewHolder finds the
        // header by that index.
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        group.addView(createRow());
        LinearLayout children = new LinearLayout(context);
        children.setOrientation(LinearLayout.VERTICAL);
        // Groups start collapsed; a header tap is the only thing that shows the children.
        children.setVisibility(View.GONE);
        group.addView(children);
        return new ExpandableFieldViewHolder(group, children);
    }

    @Override
    public void onBindViewHolder(@NonNull FieldItem items, int position, @NonNull RecyclerView.ViewHolder holder) {
        final LinearLayout children = ((ExpandableFieldViewHolder) holder).children;
        // This relies on onCreateViewHolder adding the header first.
        View header = ((ViewGroup) holder.itemView).getChildAt(0);
        bindRow(header, items);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between VISIBLE and GONE; GONE also frees the space the children
                // took.
                children.setVisibility(children.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // Cleared first so a recycled holder does not keep the previous group's children next to
        // the new ones.
        children.removeAllViews();
        for (FieldItem child : ((FieldExpandable) items).getChildrenFields()) {
            final NestedFieldView childView = new NestedFieldView(context, child);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the tapped child's field, not the group item that was bound.
                    callback.onFieldSelected(childView.getField());
                }
            });
            children.addView(childView);
        }
    }

    private static class ExpandableFieldViewHolder extends RecyclerView.ViewHolder {

        /**
         * Kept so binding reaches the container without looking it up by index.
         */
        private final LinearLayout children;

        ExpandableFieldViewHolder(View itemView, LinearLayout children) {
            super(itemView);
            this.children = children;
        }
    }
}
