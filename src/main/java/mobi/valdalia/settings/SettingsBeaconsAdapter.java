/*
 * Binds MajorMinor items to rows that show each item's name and a configure view, and groups the
 * rows under sticky headers. An item whose beacon is present and computed as immediate proximity
 * gets header id 0 and the closest-beacons title. All others get id 1 and the your-beacons title.
 * getHeaderId and getHeaderView test the same condition, so a row's header id and header text
 * agree.
 */
package mobi.valdalia.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.widget.BaseAdapter;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.Utils;

import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.beacon.MajorMinor;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SettingsBeaconsAdapter extends BaseAdapter<MajorMinor> implements StickyListHeadersAdapter {

    public interface OnConfigListener {
        void onConfigClick(MajorMinor BeaconWrapper);
    }

    /**
     * Receives configure clicks and is set only in the constructor.
     */
    private OnConfigListener listener;

    public SettingsBeaconsAdapter(Activity activity, List<MajorMinor> items, OnConfigListener listener) {
        super(activity, items);
        this.listener = listener;
    }

    @Override
    public View getItemView(final int position, View v, ViewGroup parent, LayoutInflater vi, Context context) {
        // A recycled row is reused, and both the name and the click listener are replaced on every
        // bind so that no stale item remains.
        if (v == null) {
            v = vi.inflate(R.layout.item_beacon_row, parent, false);
        }

        TextView name = (TextView) v.findViewById(R.id.beacon_name);
        name.setText(items.get(position).getName());

        final MajorMinor item = items.get(position);
        final Beacon beacon = item.getBeacon();
        v.findViewById(R.id.beacon_configure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows without a detected beacon ignore the configure tap.
                if (beacon != null) {
                    // The item captured at bind time is passed, so it matches the checked beacon.
                    listener.onConfigClick(item);
                }
            }
        });

        return v;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.item_settings_header, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text);
        Beacon beacon = items.get(position).getBeacon();
        if (beacon != null && Utils.computeProximity(beacon) == Utils.Proximity.IMMEDIATE) {
            text.setText(R.string.beacons_header_closest);
        } else {
            text.setText(R.string.beacons_header_your_beacons);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Beacon beacon = items.get(position).getBeacon();
        // The sticky list gives one header to neighbouring rows with the same id, so immediate
        // beacons share one heading only if they are adjacent.
        return beacon != null && Utils.computeProximity(beacon) == Utils.Proximity.IMMEDIATE ? 0 : 1;
    }
}
