/*
 * Shows a dialog with a spinner of sync accounts and an optional message, and hands the account
 * chosen with OK to an OnAccountSelectListener. Options travel in the arguments bundle built by
 * newInstance. onCreateDialog builds the view and keeps the spinner, then onActivityCreated loads
 * the accounts, may append a do-not-sync entry and attaches the adapter, so the OK handler relies
 * on both having run. OK either passes the selected account on or shows a warning when creating is
 * not permitted.
 */
package mobi.valdalia.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.content.PropertiesManager;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.cloud.model.AccountWrapper;

public class SelectSyncAccountDialogFragment extends BaseDialogFragment {

    /**
     * Set in onAttach and cleared in onDetach; the OK handler calls it, so it must be set while
     * the dialog can be clicked.
     */
    private OnAccountSelectListener listener;

    /**
     * Bundle keys for the arguments written by newInstance and read in onCreateDialog, the OK
     * handler and onActivityCreated.
     */
    private static final String MESSAGE_RES_ID = "messageResId";
    private static final String ADD_NO_SYNC_ACCOUNT = "addNoSyncAccount";
    private static final String ALLOW_SELECT_ACCOUNT_WITHOUT_CREATE = "allowSelectAccountWithoutCreate";

    /**
     * Created in onActivityCreated rather than onCreateDialog; it stores the selected position
     * that the OK handler reads.
     */
    private SelectSyncAccountArrayAdapter adapter;

    private Spinner spinner;

    /**
     * A messageResId of 0 hides the message line, addNoSyncAccount appends a do-not-sync entry,
     * and allowSelectAccountWithoutCreate lets OK accept accounts whose isCanCreate is false.
     */
    public static SelectSyncAccountDialogFragment newInstance(int messageResId, boolean addNoSyncAccount, boolean allowSelectAccountWithoutCreate) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_ID, messageResId);
        args.putBoolean(ADD_NO_SYNC_ACCOUNT, addNoSyncAccount);
        args.putBoolean(ALLOW_SELECT_ACCOUNT_WITHOUT_CREATE, allowSelectAccountWithoutCreate);
        SelectSyncAccountDialogFragment f = new SelectSyncAccountDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity takes priority as listener; otherwise the parent fragment is cast, so
        // when nested the parent must implement OnAccountSelectListener.
        if(activity instanceof OnAccountSelectListener) {
            listener = (OnAccountSelectListener) activity;
        } else {
            listener = (OnAccountSelectListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Read on each click rather than cached, with missing arguments treated as false.
                boolean allowSelectAccountWithoutCreate = getArguments() != null && getArguments().getBoolean(ALLOW_SELECT_ACCOUNT_WITHOUT_CREATE);

                AccountWrapper accountWrapper = adapter.getItem(adapter.getSelected());

                // Example: with the flag false, an account whose isCanCreate is false falls to the
                // else branch and only a warning is shown; with the flag true, any account reaches
                // the listener and the dialog is dismissed.
                if (allowSelectAccountWithoutCreate || accountWrapper.isCanCreate()) {
                    listener.onAccountSelect(accountWrapper);
                    ActivityHelper.dismissFragmentDialog(SelectSyncAccountDialogFragment.this);
                } else if (!accountWrapper.isCanCreate()) {
                    ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_warning, R.string.bcb_cloud_you_have_no_permission_to_create_card);
                }
            }
        });

        // With a null click listener, Cancel does not reach the OnAccountSelectListener.
        builder.setNegativeButton(R.string.alert_button_cancel, null);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_select_sync_account_dialog, null);

        spinner = (Spinner) view.findViewById(R.id.spinner);

        int messageResId = getArguments().getInt(MESSAGE_RES_ID, 0);
        TextView messageTextView = (TextView) view.findViewById(R.id.message);
        // Zero means no message, so the TextView is removed from the layout instead of being left
        // blank.
        if (messageResId != 0) {
            messageTextView.setText(messageResId);
        } else {
            messageTextView.setVisibility(View.GONE);
        }


        builder.setView(view);
        builder.setTitle(R.string.bcb_cloud_select_account);
        return builder.create();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Copied into a new list so appending the do-not-sync entry leaves the list held by
        // AccountsSingleton unchanged.
        List<AccountWrapper> accounts = new ArrayList<>(AccountsSingleton.INSTANCE.getAccounts(getApplicationContext()));

        if (getArguments() != null && getArguments().getBoolean(ADD_NO_SYNC_ACCOUNT)) {
            // The do-not-sync entry gets every permission flag true and the current owner id, so
            // it passes the isCanCreate check on OK; it is added last in the list.
            AccountWrapper account = new AccountWrapper();
            account.setAccountId(AccountWrapper.NO_SYNC_ACCOUNT_ID);
            account.setAccountName(getString(R.string.cloud_sync_do_not_sync));
            account.setActive(true);
            account.setCanCreate(true);
            account.setCanEdit(true);
            account.setCanDelete(true);
            account.setValid(true);
            account.setOwnerId(PropertiesManager.getOwnerId(getApplicationContext()));
            accounts.add(account);
        }

        // true makes the adapter apply its text color to the closed spinner row.
        adapter = new SelectSyncAccountArrayAdapter(getActivity(), accounts, true);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is stored here, and notifyDataSetChanged redraws the rows.
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

}
