/*
 * Lets the user pick device contacts to import and runs the import in the background. When the
 * activity is first created, it checks the read-contacts permission (on M and later) and loads the
 * visible contacts into an adapter where every row starts selected. The select-all box, the
 * deselect-all box and row clicks then edit that selection. The floating button checks the
 * free-version limit against the contact count from the database, stores the chosen ids, then
 * starts SyncContactsTask either directly or after an account is chosen and delivered through
 * onAccountSelect. The task shows a progress dialog, steps it on each ContactsService callback,
 * and on success opens the pager screen with IMPORT_COMPLETED set.
 */
package mobi.valdalia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseListFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.view.TypefaceCheckBox;
import com.evririo.android.library.widget.BaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.SelectSyncAccountDialogFragment;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.contacts.ContactsService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;
import mobi.valdalia.galtato.util.ShHelper;

public class ContactsSyncSelectorListFragment extends BaseListFragment
        implements View.OnClickListener, OnAccountSelectListener {
    public static final String ITEMS = "items";
    /**
     * Extra key, set to true on the pager intent only after a successful import.
     */
    public static final String IMPORT_COMPLETED = "import_completed";
    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @BindView(R.id.fab)
    GradientFloatingActionButton fab;
    @BindView(R.id.selectAll)
    TypefaceCheckBox selectAll;
    @BindView(R.id.unselectAll)
    TypefaceCheckBox unselectAll;
    /**
     * Null until contacts are loaded. The click handlers and startSync return early while it is
     * null, and onActivityCreated loads contacts only when it is null, so a retained instance
     * keeps its list and selection.
     */
    private ContactsSyncSelectorListAdapter<ContactWrapper> adapter;
    /**
     * Created in startSync, sized to the selected count plus the stored count, then handed to each
     * task.
     */
    private ContactsSyncProgressDialogFragment progressDialog;
    /**
     * Kept so onAccountSelect, which arrives after the account dialog closes, can use the
     * selection made before the dialog opened.
     */
    private List<Long> selectedContacts;

    public static ContactsSyncSelectorListFragment newInstance() {
        return new ContactsSyncSelectorListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes only when not nested, because nested fragments
        // cannot be retained.
        setRetainInstance(getParentFragment() == null);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_sync_selector_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FlurrySendEventHelper.sendImportContactsScreen();
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w("Select all click");
                if (adapter == null) {
                    return;
                }
                // Both boxes are set here by hand, because the adapter's selectAll only updates
                // the rows and does not call onAllSelected.
                adapter.selectAll();
                selectAll.setChecked(true);
                unselectAll.setChecked(false);
            }
        });
        unselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w("Deselect all click");
                if (adapter == null) {
                    return;
                }
                adapter.deselectAll();
                unselectAll.setChecked(true);
                selectAll.setChecked(false);
            }
        });

        // Loads contacts only the first time; a retained instance already holds its adapter and
        // selection.
        if (adapter == null) {
            showContactsOrRequestPermissions();
        }
    }
    
    private void showContactsOrRequestPermissions() {
        // Runtime permission checks exist only from M onward; on older versions the permission is
        // granted at install, so the query runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readContactsPermission = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_CONTACTS);
            if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
                // Returns without loading anything; once the permission is granted,
                // onRequestPermissionsResult calls this method again.
                return;
            }
        }
        getContent();
        // getContent has to run first, since it creates the adapter passed here.
        setListAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An interrupted request delivers no results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-entering the method repeats the check, which now passes, so the contacts
                // load.
                showContactsOrRequestPermissions();
            } else {
                Toast.makeText(getActivity(), "Until you grant the permission, we cannot display the names",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void getContent() {
        List<ContactWrapper> contacts = getAllGoogleContacts();
        adapter = new ContactsSyncSelectorListAdapter<>(getActivity(), contacts);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The list position also serves as the key into the adapter's selection map.
        adapter.toggleItemSelection(position);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            getActivity().onBackPressed();
        }
    }

    private void startSync() {
        if (adapter == null) {
            return;
        }
        Context context = getApplicationContext();
        List<Long> selectedContacts = adapter.getSelectedContactsIds();
        int googleContactsCount;
        try {
            BcbDAO dao = BcbDAO.getInstance(context);
            googleContactsCount = dao.getGoogleContactsCount();
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            BcbDAO.showSQLiteErrorDialog(getActivity());
            return;
        }
        // Example: 25 selected plus 6 stored gives 31, which is over 30, so a free user without a
        // received company card sees the purchase dialog and nothing syncs. With 24 selected plus
        // 6 stored the total is 30, and the import proceeds.
        boolean isLimitReached = (selectedContacts.size() + googleContactsCount) > 30;
        if (!PaymentHelper.isPaidVersion(context) && !PaymentHelper.hasCompanyCardReceived(context) && isLimitReached) {
            PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_import_limit_reached, false, getChildFragmentManager());
        } else {
            // The same id list is saved both as the ids to sync and as the ids to recreate, before
            // any sync starts.
            PropertiesManager.setGoogleContactsIdsToSync(context, selectedContacts);
            PropertiesManager.setGoogleContactsIdsToRecreate(context, selectedContacts);
            // The dialog total is the selected count plus the count already stored.
            progressDialog = ContactsSyncProgressDialogFragment.newInstance(selectedContacts.size() + googleContactsCount);
            syncContacts(selectedContacts);
        }
    }

    /**
     * Builds one wrapper per cursor row, in display-name order. A null name leaves the wrapper's
     * name unset, and a null cursor yields an empty list, so the adapter always receives a list.
     */
    private List<ContactWrapper> getAllGoogleContacts() {
        List<ContactWrapper> googleContacts = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        Cursor contacts = getContactsCursor(cr);

        if (null != contacts) {
            // Indexes are looked up once, before the loop, since the projection fixes the columns.
            int idColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts._ID);
            int displayNameColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            while (contacts.moveToNext()) {
                ContactWrapper contact = new ContactWrapper();

                Long contactId = contacts.getLong(idColumnIndex);
                contact.setGoogleContactId(contactId);
                String name = contacts.getString(displayNameColumnIndex);
                if (null != name) {
                    contact.setUserNameAndSurname(name);
                }
                googleContacts.add(contact);
            }
            contacts.close();
        }
        return googleContacts;
    }

    /**
     * Queries only contacts in a visible group, returning their id and display name sorted by
     * display name. ContentResolver.query can return null, and getAllGoogleContacts checks for
     * that.
     */
    public static Cursor getContactsCursor(ContentResolver cr) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME};

        // The value 1 is passed as a bound selection argument rather than written into the clause.
        String selection = "in_visible_group= ?";
        String[] selectionArgs = new String[]{"1"};
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    private void syncContacts(List<Long> selectedContacts) {
        // Stored before any dialog opens, so the later account callback can reuse it.
        this.selectedContacts = selectedContacts;
        Logger.i("start SyncContactsTask");
        Context context = getApplicationContext();
        PropertiesManager.setContactsSync(context, true);
        // With an active subscription, an account is needed. If the always-ask setting is on, the
        // account dialog opens and its choice returns through onAccountSelect. Otherwise the
        // default account is used when its id is nonzero. If the id is 0 and always-ask is off, no
        // task is started here.
        if (PropertiesManager.isSubscriptionActive(context)) {
            long defaultAccountId = PropertiesManager.getDefaultAccountId(context);
            if (PropertiesManager.getAlwaysAskAboutSyncAccount(context)) {
                SelectSyncAccountDialogFragment selectDialog = SelectSyncAccountDialogFragment.newInstance(0, false, true);
                ActivityHelper.showFragmentDialog(selectDialog, getChildFragmentManager());
            } else if (defaultAccountId != 0) {
                executeSyncContactsTask(defaultAccountId, selectedContacts);
            }
        } else {
            // Without a subscription the task runs with a null account id.
            executeSyncContactsTask(null, selectedContacts);
        }
    }

    private void executeSyncContactsTask(Long accountId, List<Long> selectedContacts) {
        SyncContactsTask task = new SyncContactsTask(getActivity().getContentResolver(),
                                                     progressDialog, accountId,
                                                     selectedContacts, getApplicationContext());

        // The serial executor runs queued sync tasks one after another, never concurrently.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onAccountSelect(AccountWrapper account) {
        // Pairs the chosen account with the selection stored by syncContacts.
        executeSyncContactsTask(account.getAccountId(), selectedContacts);
    }

    @OnClick(R.id.fab)
    public void onClick() {
        startSync();
    }

    /**
     * Called by toggleItemSelection once every row is selected.
     */
    public void onAllSelected() {
        selectAll.setChecked(true);
        unselectAll.setChecked(false);
    }

    /**
     * Called by toggleItemSelection once no row is selected.
     */
    public void onNothingSelected() {
        unselectAll.setChecked(true);
        selectAll.setChecked(false);
    }

    /**
     * Clears both boxes after any single toggle; toggleItemSelection then re-checks one box if the
     * selection became all or nothing.
     */
    public void deselectButtons() {
        selectAll.setChecked(false);
        unselectAll.setChecked(false);
    }

    /**
     * Tracks the selection per position in a sparse boolean array whose keys run from 0 to n-1.
     */
    private class ContactsSyncSelectorListAdapter<T extends ContactWrapper> extends BaseAdapter<T> {
        private final SparseBooleanArray selectedItemsArray = new SparseBooleanArray();

        public ContactsSyncSelectorListAdapter(final Activity activity, final List<T> items) {
            super(activity, items);
            for (int i = 0; i < items.size(); i++) {
                // Every contact starts selected. Filling each key makes the array size equal the
                // item count, so the loops below that run over size() reach every row.
                selectedItemsArray.put(i, true);
            }
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getItemView(
                final int position,
                final View convertView,
                final ViewGroup parent,
                final LayoutInflater inflater,
                final Context context) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.item_contacts_sync_selector_list, parent, false);
            }
            T item = getItem(position);
            TextView text = (TextView) v.findViewById(R.id.text);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);

            text.setText(item.getUserNameAndSurname());

            // Reads the pressed and normal text colours from the theme; selected rows use the
            // pressed colour. The attribute array is recycled after use.
            TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{R.attr.bcb_text_color_state_pressed, R.attr.bcb_text_color_state_normal});
            int color = styledAttributes.getColor(0, 0);
            int colorNormal = styledAttributes.getColor(1, 0);

            text.setTextColor(selectedItemsArray.get(position) ? color : colorNormal);
            checkBox.setChecked(selectedItemsArray.get(position));
            styledAttributes.recycle();

            return v;
        }

        /**
         * The keys are exactly 0 to size-1, so get(i) reads every entry. With an empty list it
         * returns true.
         */
        private boolean areAllTrue(SparseBooleanArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i)) {
                    return false;
                }
            }
            return true;
        }

        private boolean areAllFalse(SparseBooleanArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i)) {
                    return false;
                }
            }
            return true;
        }

        public void toggleItemSelection(int position) {
            // Example with 3 rows, two of them selected: toggling the third flips it to true,
            // deselectButtons clears both boxes, and areAllTrue then checks the select-all box.
            final boolean value = selectedItemsArray.get(position);
            selectedItemsArray.put(position, !value);
            notifyDataSetChanged();
            deselectButtons();

            if (areAllTrue(selectedItemsArray)) {
                onAllSelected();
            } else if (areAllFalse(selectedItemsArray)) {
                onNothingSelected();
            }
        }

        public void selectAll() {
            for (int i = 0; i < selectedItemsArray.size(); i++) {
                selectedItemsArray.put(i, true);
            }
            notifyDataSetChanged();
        }

        public void deselectAll() {
            for (int i = 0; i < selectedItemsArray.size(); i++) {
                selectedItemsArray.put(i, false);
            }
            notifyDataSetChanged();
        }

        /**
         * Collects the contact id of each selected position, in list order.
         */
        public ArrayList<Long> getSelectedContactsIds() {
            ArrayList<Long> result = new ArrayList<>();
            for (int i = 0; i < selectedItemsArray.size(); i++) {
                if (selectedItemsArray.get(i)) {
                    ContactWrapper item = getItem(i);
                            result.add(item.getGoogleContactId());
                }
            }
            return result;
        }
    }

    /**
     * Runs ContactsService.syncContacts off the UI thread. The service reports each read and each
     * insert through the callbacks below and polls syncCancelled.
     */
    private class SyncContactsTask extends AsyncTask<Void, Void, Void> implements ContactsService.ContactsSyncCallback {
        private final ContentResolver cr;
        private final ContactsSyncProgressDialogFragment progressDialog;
        private Long accountId;
        private List<Long> selectedContacts;
        private final Context context;
        /**
         * Volatile because the cancel listener writes it on the UI thread while the worker thread
         * reads it through syncCancelled.
         */
        private volatile boolean canceled;
        /**
         * Volatile because it is written on the worker thread and read on the UI thread in
         * onPostExecute.
         */
        private volatile boolean failed;

        public SyncContactsTask(final ContentResolver cr,
                                final ContactsSyncProgressDialogFragment progressDialog,
                                final Long accountId, List<Long> selectedContacts,
                                Context context) {
            this.cr = cr;
            this.progressDialog = progressDialog;
            this.accountId = accountId;
            this.selectedContacts = selectedContacts;
            this.context = context;
            canceled = false;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Keeps the screen on during the import; each branch of onPostExecute clears the
                // flag again.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ActivityHelper.showFragmentDialog(progressDialog, getChildFragmentManager());
                // Cancelling the dialog only sets the flag; the sync notices it through
                // syncCancelled. Exceptions in this setup are logged and the task still runs.
                progressDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceled = true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ContactsService.syncContacts(cr, context,this, accountId);
            } catch (final Exception e) {
                e.printStackTrace();
                failed = true;
                // Only an IOException shows the storage dialog, and only while the fragment is
                // attached. It is posted to the UI thread because this method runs on a worker.
                if (e instanceof IOException && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileManager.showInsufficientStorageDialog(getActivity(), false);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The perform-sync flag is set whatever the outcome.
                PropertiesManager.setPerformSync(getActivity(), true);
                // On cancel the selected contacts are flagged deleted; on failure the dialog just
                // closes; otherwise the service starts and the list is refreshed.
                if (canceled) {
                    ActivityHelper.dismissFragmentDialog(progressDialog);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // On cancel, the selected contacts are marked deleted in the database.
                    if (selectedContacts != null) {
                        BcbDAO.getInstance(getApplicationContext())
                                .setDeletedFlagForGoogleContacts(selectedContacts, getApplicationContext(), true);
                    }
                } else if (failed) {
                    ActivityHelper.dismissFragmentDialog(progressDialog);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ActivityHelper.dismissFragmentDialog(progressDialog);
                    // Success starts the contacts service, flags the contact list for refresh and
                    // sends the import tag.
                    getActivity().startService(new Intent(context, ContactsService.class));
                    PropertiesManager.setRefreshContactsList(context, true);
                    ShHelper.Card.TAG_IMPORT_BUSINESS_CARD();
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Intent pagerIntent = PagerActivity.prepareIntent(getApplicationContext());
                    // CLEAR_TOP together with SINGLE_TOP brings an existing pager activity to the
                    // front and delivers this intent to it, instead of stacking a new instance.
                    pagerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pagerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pagerIntent.putExtra(IMPORT_COMPLETED, true);
                    startActivity(pagerIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Each publishProgress call advances the dialog by one step on the UI thread.
            if (progressDialog != null) {
                progressDialog.incrementProgress();
            }
        }

        @Override
        public void contactRead() {
            // Called from the worker thread; publishProgress routes it to onProgressUpdate on the
            // UI thread.
            publishProgress();
        }

        @Override
        public void contactInserted() {
            publishProgress();
        }

        @Override
        public boolean syncCancelled() {
            // Polled by the service, so a dialog cancel takes effect while the sync is running.
            return canceled;
        }
    }
}
