/*
 * Shows each card option as one text row in a list. The constructor reads the theme's delete icon
 * once. Each row then reuses the text view it is given or inflates a new one, and sets its title
 * and dark text colour. Only the DELETE option gets a left icon, and odd and even rows get
 * different backgrounds.
 */
package mobi.valdalia.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.widget.BaseAdapter;

import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.cards.CardOptions;

public class CardOptionsAdapter extends BaseAdapter<CardOptions> {
    private final int deleteDrawableResId;

    public CardOptionsAdapter(Activity activity, List<CardOptions> items) {
        super(activity, items);
        // The delete icon is looked up through the activity's theme once here, so binding a row
        // needs no attribute lookup; if the theme lacks the attribute, getResourceId falls back to
        // 0 and DELETE rows show no icon.
        final TypedArray styledAttributes = activity.obtainStyledAttributes(new int[]{R.attr.bcb_card_delete});
        deleteDrawableResId = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context context) {
        // A recycled row may still hold the icon and background of another option, so both are set
        // again below on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_universal_text, null);
        }
        CardOptions cardOptions = items.get(position);
        TextView text = (TextView) convertView;
        // Passing 0 as the left resource clears any icon left over from a recycled DELETE row.
        int leftDrawableId = 0;
        if (cardOptions == CardOptions.DELETE) {
            leftDrawableId = deleteDrawableResId;
        }
        text.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, 0, 0, 0);
        text.setText(cardOptions.getOptionTitleResId());
        text.setTextColor(textColorDark);
        // Rows alternate: positions 1 and 3 get the gray colour and positions 0 and 2 get a
        // transparent background.
        if (position % 2 != 0) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.rColorItemGray));
        } else{
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.TRANSPARENT));
        }
        return convertView;
    }
}
