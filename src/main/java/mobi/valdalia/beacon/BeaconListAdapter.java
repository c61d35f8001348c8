/*
 * List adapter that shows each business card as its front image, loaded with Glide from the base
 * URL string resource followed by the card's front bitmap path. It also merges new cards while
 * skipping ones whose cloud id is already listed, and copies visibility from beacon major/minor
 * pairs onto matching cards. Both mutators refresh the list once after all changes. It also builds
 * Universal Image Loader display options for its base class.
 */
package mobi.valdalia.beacon;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evririo.android.common.imageloader.ImageDownloader;
import com.evririo.android.library.widget.BaseAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.cloud.model.BusinessCardWrapper;

public class BeaconListAdapter extends BaseAdapter<BusinessCardWrapper> {

    public BeaconListAdapter(Activity context, List<BusinessCardWrapper> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
        // Recycled rows are reused and a layout is inflated only when convertView is null; the
        // image is reloaded either way.
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.item_simple_card_image, parent, false);
        }

        ImageView imageView = (ImageView) v.findViewById(R.id.image);

        // The disk cache is disabled while the memory cache stays enabled, so each image is
        // fetched again whenever it is not held in memory.
        Glide.with(context)
                .load(context.getString(R.string.bcCardsBaseUrl) + items.get(position).getFrontBitmapUrl())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .crossFade()
                .into(imageView);

        return v;
    }

    @Override
    protected DisplayImageOptions getDisplayImageOptions() {
        // Starts from the shared default options and then overrides sampling to powers of two,
        // turns on disc and memory caching and uses a plain bitmap displayer.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(ImageDownloader.getDefaultOptions());
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheOnDisc(true);
        builder.cacheInMemory(true);
        builder.displayer(new SimpleBitmapDisplayer());
        return builder.build();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever the items before it shift.
        return position;
    }

    /**
     * Items whose cloud id is already listed are skipped; example: with cards A and B shown,
     * adding [B, C] appends only C. The list is refreshed once after the loop, not once per added
     * item.
     */
    public void addDistinct(List<BusinessCardWrapper> items) {
        for (BusinessCardWrapper item : items) {
            boolean wasFound = isBeaconOnList(item);
            if (!wasFound) {
                add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A non-null item matches by cloud id; its own cloud id must be non-null because equals is
     * called on it, and null entries in the list are skipped. A null item is reported as present
     * only if the list already contains a null entry.
     */
    public boolean isBeaconOnList(BusinessCardWrapper item) {
        List<BusinessCardWrapper> beacons = items;
        int counter = beacons.size();
        boolean wasFound = false;
        if (item != null) {
            for (int i = 0; i < counter; i++) {
                if (beacons.get(i) != null && item.getCloudId().equals(beacons.get(i).getCloudId())) {
                    wasFound = true;
                    return wasFound;
                }
            }
        } else {
            for (int i = 0; i < counter; i++) {
                if (beacons.get(i) == null) {
                    wasFound = true;
                    return wasFound;
                }
            }
        }
        return wasFound;
    }

    /**
     * Each card takes the visibility of every beacon whose major and minor both match, so when
     * several match, the last one wins; cards with no match keep their previous visibility.
     */
    public void refreshVisibility(List<MajorMinor> beacons) {
        for (BusinessCardWrapper businessCard : items) {
            for (MajorMinor beacon : beacons) {
                if (beacon.major == businessCard.getMajor() && beacon.minor == businessCard.getMinor()) {
                    businessCard.setVisible(beacon.isVisible());
                }
            }
        }

        notifyDataSetChanged();
    }
}
