/*
 * Shows a titled list dialog of actions for one contact and returns the chosen action to whatever
 * hosts the dialog. newInstance stores the contact and its list position in the arguments bundle,
 * so both survive recreation. Before the dialog is built, onAttach resolves the callback from the
 * host activity or a parent fragment. onCreateDialog fills an AlertDialog builder through
 * prepareBuilder, which binds a one-row adapter and a click listener that carries the contact and
 * position. Tapping a row reports the option to the callback and dismisses the dialog; Cancel only
 * dismisses it.
 */
package mobi.valdalia.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.cards.CardOptions;
import mobi.valdalia.model.ContactWrapper;

public class ContactOptionsDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys shared by newInstance and prepareBuilder, so both must use the same strings.
     */
    private static final String CONTACT = "contact";
    private static final String CONTACT_POSITION = "contactPosition";

    /**
     * Set in onAttach, which throws if no host implements the callback, so it is non-null once the
     * fragment is attached.
     */
    private CardOptionsCallback callback;

    /**
     * The contact is stored with putSerializable and read back in prepareBuilder. The position is
     * passed back untouched, so the host can find the row again.
     */
    public static ContactOptionsDialogFragment newInstance(ContactWrapper contact, int contactPosition) {
        Bundle args = new Bundle();
        args.putSerializable(CONTACT, contact);
        args.putInt(CONTACT_POSITION, contactPosition);
        ContactOptionsDialogFragment cardOptionsFragment = new ContactOptionsDialogFragment();
        cardOptionsFragment.setArguments(args);
        return cardOptionsFragment;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        prepareBuilder(builder);
        return builder.create();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is checked first, so if both the activity and a parent fragment implement
        // the callback, the activity gets the selection. If neither does, the fragment fails at
        // attach time instead of at click time.
        if (activity instanceof CardOptionsCallback) {
            callback = (CardOptionsCallback) activity;
        } else if (getParentFragment() instanceof CardOptionsCallback) {
            callback = (CardOptionsCallback) getParentFragment();
        } else {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " must implement "
                    + CardOptionsCallback.class.getSimpleName());
        }
    }


    /**
     * Only DELETE is added, so the adapter holds a single row at index 0.
     */
    protected void prepareBuilder(AlertDialog.Builder builder) {
        List<CardOptions> items = new ArrayList<CardOptions>();
        ContactWrapper contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
        items.add(CardOptions.DELETE);
        int contactPosition = getArguments().getInt(CONTACT_POSITION);
        BaseAdapter<CardOptions> adapter = new CardOptionsAdapter(getActivity(), items);
        builder.setTitle(R.string.select_action);
        // The listener captures the contact and position read from the arguments here, when the
        // dialog is built.
        builder.setAdapter(adapter, new OnCardOptionClickListener(contact, contactPosition));
        builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.dismissDialog(dialog);
            };
        });
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the view teardown during a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private final class OnCardOptionClickListener implements DialogInterface.OnClickListener {
        private final ContactWrapper contact;
        private final int contactPosition;

        public OnCardOptionClickListener(ContactWrapper contact, int contactPosition) {
            this.contact = contact;
            this.contactPosition = contactPosition;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The row index in which is not used; DELETE is reported because it is the only row
            // the list holds.
            callback.onCardOptionSelected(CardOptions.DELETE, contact, contactPosition);
            ActivityHelper.dismissDialog(dialog);
        }
    }

    private static class CardOptionsAdapter extends BaseAdapter<CardOptions> {

        private final int deleteDrawableResId;
        
        public CardOptionsAdapter(Activity activity, List<CardOptions> items) {
            super(activity, items);
            // The delete icon is resolved once from the current theme. A theme without the
            // attribute yields 0, which later means no icon. The TypedArray is recycled at once
            // because only the id is kept.
            TypedArray typedArray = activity.obtainStyledAttributes(new int[] {R.attr.bcb_card_delete});
            deleteDrawableResId = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        }

        @Override
        public long getItemId(int position) {
            // Rows have no identity beyond their index.
            return position;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                Context context) {
            if (convertView == null) {
                // The inflated root is cast to TextView below, so the root of the layout must
                // itself be a TextView.
                convertView = inflater.inflate(R.layout.item_universal_text, null);
            }
            CardOptions cardOptions = items.get(position);
            TextView text = (TextView) convertView;
            int leftDrawableId = 0;
            if (cardOptions == CardOptions.DELETE) {
                leftDrawableId = deleteDrawableResId;
            }
            // Setting a 0 drawable also clears an icon that a recycled view may still show from
            // another option.
            text.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, 0, 0, 0);
            text.setText(cardOptions.getOptionTitleResId());
            text.setTextColor(textColorDark);
            // Odd positions get gray and even ones transparent, giving striped rows. Both branches
            // set a color, so a recycled view never keeps the wrong stripe.
            if (position % 2 != 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.rColorItemGray));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.TRANSPARENT));
            }

            return convertView;
        }

    }


}
