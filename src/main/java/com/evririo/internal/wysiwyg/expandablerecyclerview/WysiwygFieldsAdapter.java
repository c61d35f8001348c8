/*
 * Shows a list of FieldItems in a RecyclerView by splitting the rows between two delegates. The
 * expandable delegate claims the positions it recognises, and the plain field delegate takes the
 * rest. getItemViewType decides first; onCreateViewHolder and onBindViewHolder then branch on that
 * stored view type, so each row goes to the same delegate for both steps. The list is kept as
 * passed, so changes to it appear only after the adapter is notified.
 */
package com.evririo.internal.wysiwyg.expandablerecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evririo.internal.wysiwyg.expandablerecyclerview.delegates.ExpandableFieldItemDelegate;
import com.evririo.internal.wysiwyg.expandablerecyclerview.delegates.FieldItemDelegate;
import com.evririo.internal.wysiwyg.expandablerecyclerview.model.FieldItem;

import java.util.List;

public class WysiwygFieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view-type ids given to the delegates. They must differ, otherwise
     * onCreateViewHolder would always route to the expandable delegate.
     */
    private static final int FIELD = 0;
    private static final int EXPANDABLE_FIELD = 1;

    private final List<FieldItem> fields;
    private final FieldCallback callback;
    private FieldItemDelegate fieldItemDelegate;
    private ExpandableFieldItemDelegate expandableFieldItemDelegate;

    public WysiwygFieldsAdapter(List<FieldItem> fields, Context context, FieldCallback callback) {
        this.fields = fields;
        this.callback = callback;
        this.fieldItemDelegate = new FieldItemDelegate(FIELD, this.callback, context);
        this.expandableFieldItemDelegate = new ExpandableFieldItemDelegate(EXPANDABLE_FIELD, callback, context);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the expandable delegate is consulted. Any item it rejects becomes a plain field
        // row, without fieldItemDelegate ever checking it.
        if(expandableFieldItemDelegate.isForViewType(fields.get(position), position)) {
            return expandableFieldItemDelegate.getViewType();
        }
        return fieldItemDelegate.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (expandableFieldItemDelegate.getViewType()==viewType) {
            return expandableFieldItemDelegate.onCreateViewHolder(parent);
        }
        return fieldItemDelegate.onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (expandableFieldItemDelegate.getViewType()==holder.getItemViewType()) {
            expandableFieldItemDelegate.onBindViewHolder(fields.get(position), position, holder);
        } else {
            fieldItemDelegate.onBindViewHolder(fields.get(position), position, holder);
        }
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

}
