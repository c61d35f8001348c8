/*
 * List adapter base that keeps items in a caller-supplied list and hands row creation to
 * subclasses through getItemView, passing its layout inflater and the application context. The
 * constructor reads three text colors from the activity theme for subclasses to use. The list is
 * stored by reference, so add, clear and the other mutators change the caller's list, and none of
 * them notifies the view; callers call notifyDataSetChanged afterwards. getItem returns null when
 * the list is null or the index is out of range.
 */
package com.evririo.android.library.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.evririo.android.common.imageloader.ImageDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

import mobi.valdalia.R;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter implements AdapterInterface<T> {

    protected List<T> items;

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Gray with alpha 0xC0, 192 of 255, about 75% opaque.
     */
    protected final int halfTransparentBackgroundColor;

    protected int textColorBright;
    protected int textColorDark;
    protected int textColorGrey;

    public BaseAdapter(Activity activity, List<T> items) {
        if (activity == null || items == null) {
            throw new IllegalStateException("don't pass null values to BaseAdapter");
        }

        this.items = items;
        inflater = activity.getLayoutInflater();
        // Subclasses receive the application context rather than the activity.
        context = activity.getApplicationContext();
        halfTransparentBackgroundColor = Color.parseColor("#c0808080");
        // Each attribute is read and its array recycled before the next; a theme without the
        // attribute yields 0, a fully transparent color.
        TypedArray arr = activity.obtainStyledAttributes(new int[]{R.attr.bcb_bright});
        textColorBright = arr.getColor(0, 0);
        arr.recycle();
        arr = activity.obtainStyledAttributes(new int[]{R.attr.bcb_dark});
        textColorDark = arr.getColor(0, 0);
        arr.recycle();
        arr = activity.obtainStyledAttributes(new int[]{R.attr.bcb_grey});
        textColorGrey = arr.getColor(0, 0);
        arr.recycle();
    }

    /**
     * Final so every row goes through getItemView with the stored inflater and context.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        return getItemView(position, convertView, parent, inflater, context);
    }

    /**
     * Returns view for specified position. If <code>convertView</code> is null,
     * it should be inflated using passed <code>inflater</code>.
     * So instead of <code>inflater.inflate(R.layout.my_layout, null)</code>
     * you should override this method and implement logic as:
     * <code>
     * if (convertView == null)
     * convertView = inflater.inflate(R.layout.my_layout, null);
     * </code>
     *
     * @param position    current position.
     * @param convertView may be null.
     * @param parent      parent view.
     * @param inflater    for inflate layout (convertView).
     * @param context     for use in some cases.
     * @return ListView's cell for specified position.
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context);

    @Override
    public List<T> getItems() {
        return items;
    }

    @Override
    public void removeItem(int position) {
        items.remove(position);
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
        items.add(item);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        // setItems may store null, so the count falls back to 0.
        return items != null ? items.size() : 0;
    }

    /**
     * Starts from ImageDownloader's defaults, then turns off disk and memory caching, downsamples
     * by powers of two and shows the bitmap without animation.
     */
    protected DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cloneFrom(ImageDownloader.getDefaultOptions());
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        options.cacheOnDisc(false);
        options.cacheInMemory(false);
        options.displayer(new SimpleBitmapDisplayer());
        return options.build();
    }

    /**
     * Sets the bitmap, then fades the view from half to full opacity over durationMillis with a
     * decelerating curve.
     */
    private static class BcbFadeInBitmapDisplayer implements BitmapDisplayer {

        private final int durationMillis;

        public BcbFadeInBitmapDisplayer(int durationMillis) {
            this.durationMillis = durationMillis;
        }

        @Override
        public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
            imageView.setImageBitmap(bitmap);
            animate(imageView, durationMillis);
            return bitmap;
        }

        public static void animate(ImageView imageView, int durationMillis) {
            AlphaAnimation fadeImage = new AlphaAnimation(0.5f, 1.0f);
            fadeImage.setDuration(durationMillis);
            fadeImage.setInterpolator(new DecelerateInterpolator());
            imageView.startAnimation(fadeImage);
        }

    }

    public T getItem(int position) {
        // For a list of three items, positions 0 to 2 return an item, and -1 or 3 return null.
        boolean validPosition = items != null && position >= 0 && position < items.size();
        return items != null && validPosition ? items.get(position) : null;
    }

    /**
     * Scans positions in order and returns the first item whose getItemId matches, or null; with
     * an adapter whose getItemId is always 0, id 0 returns the first item and any other id returns
     * null.
     */
    public T getItemById(long id) {
        T result = null;
        if (items != null && !items.isEmpty())
            for (int i = 0; i < items.size(); i++) {
                long itemId = getItemId(i);
                if (itemId == id) {
                    result = items.get(i);
                    break;
                }
            }
        return result;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public LayoutInflater getLayoutInflater() {
        return inflater;
    }
}
