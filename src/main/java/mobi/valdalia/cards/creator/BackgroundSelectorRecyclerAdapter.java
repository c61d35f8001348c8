/*
 * Lists card backgrounds behind one header row and reports taps through BackgroundSelectCallback.
 * getItemCount adds one row for the header, and background rows read items.get(position - 1), so
 * the header is expected at position 0. The shared color field tints the transparent entry's
 * preview and is passed on when that entry is tapped. setColor and addAll both refresh every row.
 * selectedItem records the last tapped background for getSelectedItem.
 */
package mobi.valdalia.cards.creator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evririo.android.library.app.BcbApplication;

import java.io.File;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.cards.creator.delegate.SelectBackgroundDelegate;
import mobi.valdalia.model.CardBackgroundWrapper;

/** A header row (type 0), then the backgrounds; the transparent one offers a colour and a colour picker. */
public class BackgroundSelectorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER = 0;
    private static final int BACKGROUND = 1;

    /**
     * The list passed in is kept, not copied, and addAll appends to it, so the caller and this
     * adapter share it.
     */
    private final List<CardBackgroundWrapper> items;
    private final Context context;
    private final BackgroundSelectCallback callback;
    /**
     * Decides, creates and binds the header row; getItemViewType, onCreateViewHolder and
     * onBindViewHolder each ask it first.
     */
    private final SelectBackgroundDelegate headerDelegate = new SelectBackgroundDelegate(HEADER);
    /**
     * Colour shown for the transparent background and handed to onColorSelected; it is white until
     * setColor is called.
     */
    private int color = Color.WHITE;
    /**
     * Null until a background row is tapped.
     */
    private CardBackgroundWrapper selectedItem;

    public interface BackgroundSelectCallback {
        void onBackgroundSelected(CardBackgroundWrapper item);

        void onColorSelected(int color);

        void onColorPickerDialogSelected();
    }

    public BackgroundSelectorRecyclerAdapter(List<CardBackgroundWrapper> items, Context context, BackgroundSelectCallback callback) {
        this.items = items;
        this.context = context;
        this.callback = callback;
    }

    public void addAll(List<CardBackgroundWrapper> backgrounds) {
        items.addAll(backgrounds);
        notifyDataSetChanged();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // Rebinds every row so the transparent entry's preview picks up the new colour.
        notifyDataSetChanged();
    }

    public CardBackgroundWrapper getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getItemViewType(int position) {
        return headerDelegate.isForViewType(items, position) ? headerDelegate.getViewType() : BACKGROUND;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so 5 backgrounds give 6 rows.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerDelegate.getViewType()) {
            return headerDelegate.onCreateViewHolder(parent);
        }
        return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == headerDelegate.getViewType()) {
            headerDelegate.onBindViewHolder(items, position, holder);
            return;
        }
        // Shifts past the header row: adapter position 1 shows items[0].
        final CardBackgroundWrapper item = items.get(position - 1);
        BackgroundViewHolder backgroundHolder = (BackgroundViewHolder) holder;
        // Only the transparent entry shows the colour-picker button.
        backgroundHolder.colorPicker.setVisibility(item.isTransparent() ? View.VISIBLE : View.GONE);
        // Checks run in order: a transparent entry gets a flat colour, even if it is also custom;
        // a custom entry gets the add icon; any other entry loads the file named by backgroundUrl
        // from the new business cards directory.
        if (item.isTransparent()) {
            backgroundHolder.image.setImageDrawable(new ColorDrawable(color));
        } else if (item.isCustomBackground()) {
            backgroundHolder.image.setImageResource(R.drawable.ic_add_action);
        } else {
            Glide.with(context).load(new File(BcbApplication.getNewBusinessCardsDirectory(context), item.getBackgroundUrl()))
                    .into(backgroundHolder.image);
        }
        // The listener is replaced on every bind, so it captures the item now in this row rather
        // than one from before recycling.
        backgroundHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the callback runs, so getSelectedItem already returns this item
                // inside the callback.
                selectedItem = item;
                if (item.isTransparent()) {
                    // The transparent entry reports the current colour instead of the item.
                    callback.onColorSelected(color);
                } else {
                    callback.onBackgroundSelected(item);
                }
            }
        });
    }

    private class BackgroundViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View colorPicker;

        BackgroundViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            colorPicker = itemView.findViewById(R.id.color_picker);
            // Set once per holder because it does not depend on the bound item; it only calls
            // onColorPickerDialogSelected and leaves selectedItem as it was.
            colorPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onColorPickerDialogSelected();
                }
            });
        }
    }
}
