/*
 * Supplies the first row of a delegate-driven RecyclerView list: it claims position 0 whatever the
 * data is, inflates the background-selection layout into a plain holder and reports the view type
 * it was given at construction.
 */
package mobi.valdalia.cards.creator.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.valdalia.R;

public class SelectBackgroundDelegate implements AdapterDelegate {

    /**
     * View type id returned by getViewType; the adapter must give each delegate a distinct value.
     */
    private final int itemView;

    public SelectBackgroundDelegate(int type) {
        itemView = type;
    }

    @Override
    public boolean isForViewType(@NonNull Object items, int position) {
        // The items are ignored, so exactly one row (index 0) is this delegate's, and any other
        // delegate must skip that position.
        return position == 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_select_background, parent, false);
        return new SelectBackgroundViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Object items, int position, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Binding sets no data; the cast only fails if the adapter passes a holder this delegate
        // did not create.
        SelectBackgroundViewHolder holder = (SelectBackgroundViewHolder) viewHolder;
    }

    @Override
    public int getViewType() {
        return itemView;

    }


    public class SelectBackgroundViewHolder extends RecyclerView.ViewHolder {

        public SelectBackgroundViewHolder(View itemView) {
            super(itemView);

        }

    }
}
