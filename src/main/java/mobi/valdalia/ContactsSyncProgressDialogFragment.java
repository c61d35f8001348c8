package mobi.valdalia;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;

/**
 * A progress dialog for contact syncing that cannot be closed by back or outside touch.
 * newInstance stores the expected contact count, onCreate reads it back, and each
 * incrementProgress call updates a percentage in both the bar and the label. The views exist only
 * after onCreateDialog, so earlier increments are counted but not displayed. When the fragment has
 * no parent, it is retained across configuration changes, and onDestroyView clears the old
 * dialog's dismiss message so tearing down that window does not report a dismissal.
 */
public class ContactsSyncProgressDialogFragment extends BaseDialogFragment {

    private static final String CONTACTS_COUNT = "contactsCount";

    private ProgressBar progress;
    private TextView text;

    private int contactsCount;
    private int readContactsCount;

    public static ContactsSyncProgressDialogFragment newInstance(int contactsCount) {
        Bundle args = new Bundle();
        args.putInt(CONTACTS_COUNT, contactsCount);
        ContactsSyncProgressDialogFragment f = new ContactsSyncProgressDialogFragment();
        f.setArguments(args);
        return f;
    }

    public ContactsSyncProgressDialogFragment() {
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_contacts_sync_progress_dialog, null);
        text = (TextView) v.findViewById(R.id.text);
        progress = (ProgressBar) v.findViewById(R.id.progress);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        builder.setTitle(R.string.syncing_contacts);
        builder.setView(v, padding, padding, padding, padding);

        builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button is the only way out: setCancelable below blocks back and outside
                // taps, not this explicit cancel.
                dialog.cancel();
                ActivityHelper.dismissFragmentDialog(ContactsSyncProgressDialogFragment.this);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public void incrementProgress() {
        readContactsCount++;
        // With a count of zero nothing is computed, which avoids dividing by zero, and the bar
        // stays indeterminate.
        if (contactsCount != 0) {
            // The total is twice the contact count, so full progress needs two increments per
            // contact. For example, with 100 contacts, 50 calls show 25% and 200 calls show 100%.
            int percentProgress = getPercentValue(readContactsCount, contactsCount*2);
            if (text != null && progress != null) {
                progress.setIndeterminate(false);
                progress.setProgress(percentProgress);
                String textValue = percentProgress + "%";
                text.setText(textValue);
            }
        }
    }

    private int getPercentValue(int progress, int total){
        // Multiplying as a float before truncating keeps fractions from collapsing early. For
        // example, 1 of 3 gives 33.33, shown as 33.
        return (int) (progress * 100.0F / total);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained only as a top-level fragment. When nested under a parent fragment it is
        // recreated normally.
        setRetainInstance(getParentFragment() == null);
        contactsCount = getArguments().getInt(CONTACTS_COUNT, 0);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
