package mobi.valdalia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.dialog.BaseListDialogFragment;

/**
 * A dialog that lists contact sort options, highlights the current one, and reports a tapped row
 * to a ListItemCallback. newInstance packs the option list and current index into the arguments.
 * onCreateDialog unpacks them into the adapter. The click handler forwards the index, marks it as
 * selected, redraws and dismisses. The callback is looked up in onAttach: the host context is
 * tried first, then the parent fragment.
 */
public class ContactsSortDialogFragment extends BaseDialogFragment {

    private static final String SORT_POSITION = "s_position";

    /**
     * Null when neither the host nor the parent fragment implements the callback. In that case row
     * taps are ignored, and only the close button ends the dialog.
     */
    private BaseListDialogFragment.ListItemCallback callback;

    /**
     * Static because the nested static adapter reads it while rendering. Every onCreateDialog
     * resets it from the arguments, so the last dialog created decides the highlight for all of
     * them.
     */
    private static int selectedPosition;

    public static ContactsSortDialogFragment newInstance(ArrayList<ContactWrapper.ContactsSort> items, int sortPosition) {
        Bundle args = new Bundle();
        args.putSerializable("items", items);
        args.putInt(SORT_POSITION, sortPosition);
        ContactsSortDialogFragment fragment = new ContactsSortDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.sort_by);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ArrayList<ContactWrapper.ContactsSort> items  =
                (ArrayList<ContactWrapper.ContactsSort>) getArguments().getSerializable("items");
        selectedPosition = getArguments().getInt(SORT_POSITION);
        final SortSelectorAdapter adapter = new SortSelectorAdapter(getActivity(), items);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a callback, a tap changes nothing: the selection is not moved and the
                // dialog is not dismissed.
                if (callback != null) {
                    callback.onItemSelected(which);
                    selectedPosition = which;
                    // Rows are redrawn with the new highlight before the dialog closes.
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof BaseListDialogFragment.ListItemCallback){
            callback = (BaseListDialogFragment.ListItemCallback) context;
        } else if (getParentFragment() instanceof BaseListDialogFragment.ListItemCallback){
            callback = (BaseListDialogFragment.ListItemCallback) getParentFragment();
        }
    }

    private static class SortSelectorAdapter extends BaseAdapter<ContactWrapper.ContactsSort> {

        public SortSelectorAdapter(Activity aActivity, List<ContactWrapper.ContactsSort> items) {
            super(aActivity, items);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The adapter uses positions, not ids.
            return 0;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Context aContext) {

            if (convertView == null) {
                // Recycled rows are reused as they are. The inflated layout's root must be a
                // TextView, because the cast below depends on it.
                convertView = inflater.inflate(R.layout.item_universal_text, null);
            }

            TextView text = (TextView) convertView;
            ContactWrapper.ContactsSort item = items.get(position);
            text.setText(item.getTitleResId());
            // The selected row gets the dark text color and all others the bright one. Both colors
            // are inherited adapter fields.
            text.setTextColor(position == selectedPosition ? textColorDark : textColorBright);

            // Odd rows are gray and even rows are transparent; for example, rows 1 and 3 are gray.
            // Both branches set a color, so a recycled row never keeps a stale background.
            if (position % 2 != 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(aContext, R.color.rColorItemGray));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(aContext, R.color.TRANSPARENT));
            }

            return convertView;
        }
    }

}
