package mobi.valdalia.cards.creator.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An AdapterDelegate knows how to deal with a given kind of data of type &lt;T&gt; in an {@link android.support.v7.widget.RecyclerView.Adapter}
 */
public interface AdapterDelegate<T> {

    /**
     * Check if the given data at position is for this AdapterDelegate
     *
     * @param items    the data source of the {@link android.support.v7.widget.RecyclerView.Adapter}
     * @param position the position in question
     * @return true if this {@link AdapterDelegate} is for the given position in the data set.
     */
    boolean isForViewType(@NonNull T items, int position);

    /**
     * Creates the holder for this delegate's view type; the same holder is later passed back to
     * onBindViewHolder. Must not return null.
     */
    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    /**
     * Binds the data to the {@link RecyclerView.ViewHolder}
     *
     * @param items        the data source of the {@link android.support.v7.widget.RecyclerView.Adapter}
     * @param position     current item position
     * @param viewHolder   the {@link RecyclerView.ViewHolder} previously created by {@link AdapterDelegate#onCreateViewHolder(ViewGroup)}
     */
    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder viewHolder);

    /**
     * The view type id of the holders this delegate creates.
     */
    int getViewType();
}
