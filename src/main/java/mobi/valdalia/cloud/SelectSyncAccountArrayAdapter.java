/*
 * Adapts a list of AccountWrapper entries for a Spinner, showing the localized personal-account
 * label for personal accounts and the account name for all others. The closed spinner row and the
 * drop-down rows use different layouts, and only the closed row is recolored, and only when the
 * adapter was built for a dialog. It also holds a selected position that its owner writes and
 * reads back.
 */
package mobi.valdalia.cloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.cloud.model.AccountWrapper;

public class SelectSyncAccountArrayAdapter extends ArrayAdapter<AccountWrapper> {

    /**
     * Application context taken from the activity in the constructor, used only to resolve the
     * personal-account string.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Fixed at construction; when true, getView applies textColor to the closed spinner row.
     */
    private boolean onDialog;

    /**
     * Position last stored through setSelected; it starts at 0, so until the owner reports a
     * selection the first entry counts as chosen.
     */
    private int selected;
    private int textColor;

    public SelectSyncAccountArrayAdapter(Activity activity, List<AccountWrapper> accounts, boolean onDialog) {
        // The layout given to super and the drop-down resource set below are not the ones shown,
        // because getView and getDropDownView each inflate their own layout.
        super(activity, R.layout.item_contact_spinner_adapter, accounts);
        this.onDialog = onDialog;
        setDropDownViewResource(R.layout.item_simple_text);
        inflater = activity.getLayoutInflater();
        context = activity.getApplicationContext();
        // Default color until setTextColor is called; it only has an effect when onDialog is true.
        textColor = Color.BLACK;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; both inflated layouts must contain a TextView with
        // id text.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_text_settings, parent, false);

        if (convertView != null) {
            AccountWrapper accountWrapper = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            if (accountWrapper.isPersonal()) {
                textView.setText(context.getString(R.string.personal_account));
            } else {
                textView.setText(accountWrapper.getAccountName());
            }
            if (onDialog)
                textView.setTextColor(textColor);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the overflow layout and keep its own text color, since textColor is
        // never applied here.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_text_settings_overflow, parent, false);

        if (convertView != null) {
            AccountWrapper accountWrapper = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            if (accountWrapper.isPersonal()) {
                textView.setText(context.getString(R.string.personal_account));
            } else {
                textView.setText(accountWrapper.getAccountName());
            }

        }
        return convertView;
    }


    @Override
    public long getItemId(int position) {
        // Reports the account's own id rather than the position, so the id passed to item-selected
        // callbacks is the account id.
        return getItem(position).getAccountId();
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
