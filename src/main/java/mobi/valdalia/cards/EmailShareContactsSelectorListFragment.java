/*
 * Loads the e-mail addresses of all visible phone contacts into a checkbox list, lets the user
 * choose recipients, and passes the chosen addresses to an e-mail app chooser. The arguments set
 * by newInstance are copied into fields in onCreate, and onActivityCreated wires the buttons and
 * builds the adapter only once, because the retained instance keeps it when the view is rebuilt. A
 * list tap toggles one row in the adapter, which then calls back into the fragment to keep the
 * select-all and unselect-all checkboxes in step. Next checks that something is selected and asks
 * whether to use BCC. The dialog answer builds an ACTION_SEND intent with the attachment, subject
 * and an HTML body, then finishes the activity.
 */
package mobi.valdalia.cards;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseListFragment;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.view.TypefaceCheckBox;
import com.evririo.android.library.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.model.ContactWrapper;

/**
 * This fragment displays list of contacts, which have e-mails. Contact may have arbitrary
 * number of e-mails. On the item list there are situated icons to select all or to deselect
 * all contacts.
 * After pressing on item, the corresponding contact will be
 * added to selected contacts and its text colors will change.
 */
public class EmailShareContactsSelectorListFragment extends BaseListFragment implements View.OnClickListener,
        DialogInterface.OnClickListener {
	
	/**
	 * Keys shared by the activity's intent extras and this fragment's arguments bundle, so both
	 * sides read the same names.
	 */
	public static final String ATTACHMENT_URI = "attachmentUri";
    public static final String EMAIL_SUBJECT = "emailSubject";
    public static final String BC_URL = "bcUrl";

    /**
     * Created once by getContent and kept across view recreation, because setRetainInstance keeps
     * this fragment object alive.
     */
    private ContactsSelectorListAdapter<ContactWrapper> adapter;

    private Uri attachmentUri;
    private String emailSubject;
    private String bcUrl;

    @BindView(R.id.selectAll) TypefaceCheckBox selectAll;
    @BindView(R.id.unselectAll) TypefaceCheckBox unselectAll;

    public static EmailShareContactsSelectorListFragment newInstance(Uri attachmentUri, String emailSubject,
                                                                     String bcUrl) {
        Bundle args = new Bundle();
        args.putParcelable(ATTACHMENT_URI, attachmentUri);
        args.putString(EMAIL_SUBJECT, emailSubject);
        args.putString(BC_URL, bcUrl);
        EmailShareContactsSelectorListFragment f = new EmailShareContactsSelectorListFragment();
        f.setArguments(args);
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keeps the adapter and its selection flags through configuration changes. The adapter ==
        // null check in onActivityCreated depends on this, so a rotation does not query the
        // contacts again or reset the selections.
        setRetainInstance(true);

        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        attachmentUri = getArguments().getParcelable(ATTACHMENT_URI);
        emailSubject = getArguments().getString(EMAIL_SUBJECT);
        bcUrl = getArguments().getString(BC_URL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_email_share_contacts_selector_list, container, false);
        ButterKnife.bind(this, view);
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the ButterKnife-bound checkboxes are
        // already set here.
        selectAll.setOnClickListener(this);
		unselectAll.setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        if (adapter == null) {
            getContent();
        }
        setListAdapter(adapter);
	}

    private void getContent() {
        // The contact and e-mail queries run on the calling thread, which is the UI thread here.
        List<ContactWrapper> contacts = getAllGoogleContacts();
        adapter = new ContactsSelectorListAdapter<ContactWrapper>(getActivity(), contacts);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        adapter.toggleItemSelection(position);
    }
	
	/**
	 * Joins each visible contact to its e-mail rows with one extra query per contact and produces
	 * one ContactWrapper per address. A contact with two addresses gives two entries that carry
	 * the same name, and a contact with no address gives none. Null addresses are skipped. The
	 * entries keep the display-name order of the contacts query.
	 */
	private List<ContactWrapper> getAllGoogleContacts() {
		List<ContactWrapper> googleContacts = new ArrayList<ContactWrapper>();
        ContentResolver cr = getActivity().getContentResolver();
        Cursor contacts = getContactsCursor(cr);
        int idColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts._ID);
        int displayNameColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        // -2 marks the e-mail column index as not yet resolved
        int emailColumnIndex = -2;
        while (contacts.moveToNext()) {
            Long contactId = contacts.getLong(idColumnIndex);
            String name = contacts.getString(displayNameColumnIndex);
            Cursor emails = getEmailsCursor(cr, contactId);
            // The index is looked up only for the first contact and then reused, since every
            // e-mail cursor uses the same one-column projection. Because the test is "less than
            // -1", a result of -1 (column not found) also stops later lookups.
            if (emailColumnIndex < -1) {
                emailColumnIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            }
            while (emails.moveToNext()) {
                ContactWrapper contact = new ContactWrapper();
                // A null display name leaves the wrapper's name unset, but the address is still
                // added.
                if (name != null) {
                    contact.setUserNameAndSurname(name);
                }
                String emailAddress = emails.getString(emailColumnIndex);
                if (emailAddress != null) {
                    contact.setUserEmail(emailAddress);
                    googleContacts.add(contact);
                }
            }
            // Each per-contact cursor is closed before the next contact is read, so only two
            // cursors are open at any time.
            emails.close();
        }
        contacts.close();
		return googleContacts;
	}
	
	/**
	 * Queries only contacts whose IN_VISIBLE_GROUP flag is 1. It returns their id and display name
	 * sorted by display name. The caller owns the cursor and must close it.
	 */
	public static Cursor getContactsCursor(ContentResolver cr) {
		final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	    final String _ID = ContactsContract.Contacts._ID;
	    final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

	    final String[] PROJECTION = new String[]{_ID, DISPLAY_NAME};
	    final String SELECTION = ContactsContract.Contacts.IN_VISIBLE_GROUP + "= ?";

		final String[] selectArgs1 = new String[]{"1"};
	    Cursor contacts = cr.query(CONTENT_URI, 
	                                   PROJECTION, 
	                                   SELECTION, 
	                                   selectArgs1, 
	                                   DISPLAY_NAME);
		return contacts;
	}
	
    /**
     * Returns the address column of every e-mail data row that belongs to one contact id, in no
     * set order. The caller must close the cursor.
     */
    private static Cursor getEmailsCursor(ContentResolver cr, Long contactId) {
        final Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
        final String EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;
        final String[] PROJECTION = new String[]{EMAIL_DATA};
        final String SELECTION = EMAIL_CONTACT_ID + " = ?";
        final String[] selectArgs1 = new String[]{contactId.toString()};
        Cursor emails = cr.query(EMAIL_CONTENT_URI, PROJECTION, SELECTION, selectArgs1, null);
        return emails;
    }

    /**
     * Adapter with one row per contact/address pair. The selection is stored by row position, not
     * by contact, so it stays correct only while the list it was built with does not change.
     */
    private class ContactsSelectorListAdapter<T extends ContactWrapper> extends BaseAdapter<T> {
        /**
         * Maps row position to a selected flag. The constructor puts every position from 0 to n-1,
         * so the keys are contiguous. The loops below use the loop index i as a key and rely on
         * this.
         */
        private final SparseBooleanArray selectedItemsArray = new SparseBooleanArray();

        public ContactsSelectorListAdapter(Activity activity, List<T> list) {
            super(activity, list);
            // Every row starts selected, so pressing Next right away sends to all listed
            // addresses.
            for (int i = 0; i < list.size(); ++i) {
                selectedItemsArray.put(i, true);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                                Context context) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contacts_selector_list, parent, false);
            }
            T item = (T) getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView email = (TextView) convertView.findViewById(R.id.email);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            name.setText(item.getUserNameAndSurname());
            email.setText(item.getUserEmail());

            // The pressed and normal text colours are read from the current theme each time a row
            // is bound, and default to 0 if an attribute is missing. Selected rows get the pressed
            // colour, and the checkbox mirrors the same flag.
            final int[] attrs = new int[]{R.attr.bcb_text_color_state_pressed, R.attr.bcb_text_color_state_normal};
            final TypedArray typedArray = context.obtainStyledAttributes(attrs);
            final int colorPressed = typedArray.getColor(0, 0);
            final int colorNormal = typedArray.getColor(1, 0);

            name.setTextColor(selectedItemsArray.get(position) ? colorPressed : colorNormal);
            email.setTextColor(selectedItemsArray.get(position) ? colorPressed : colorNormal);

            checkBox.setChecked(selectedItemsArray.get(position));

            // The TypedArray must be recycled after the colours are read, and before the view is
            // returned.
            typedArray.recycle();
            return convertView;
        }

        /**
         * Treats indices 0 to size-1 as keys, which is valid only because the keys are contiguous.
         * An empty array returns true.
         */
        private boolean areAllTrue(SparseBooleanArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i)) return false;
            }

            return true;
        }

        private boolean areAllFalse(SparseBooleanArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i)) return false;
            }

            return true;
        }

        /**
         * Flips one row, redraws, clears both header checkboxes, and then checks one of them again
         * if the selection is now all or none. Example: with three rows all selected, tapping row
         * 1 leaves rows 0 and 2 selected and neither header checked. With a single row, tapping it
         * selects nothing, so unselectAll becomes checked.
         */
        public void toggleItemSelection(int position) {
            selectedItemsArray.put(position, !selectedItemsArray.get(position));
            notifyDataSetChanged();
            deselectButtons();
            if (areAllTrue(selectedItemsArray)) {
                onAllSelected();
            } else if (areAllFalse(selectedItemsArray)) {
                onNothingSelected();
            }
        }

        /**
         * selectAll and deselectAll change only the row flags. onClick updates the header
         * checkboxes.
         */
        public void selectAll() {
            for (int i = 0; i < selectedItemsArray.size(); ++i) {
                selectedItemsArray.put(i, true);
            }
            notifyDataSetChanged();
        }
        public void deselectAll() {
            for (int i = 0; i < selectedItemsArray.size(); ++i) {
                selectedItemsArray.put(i, false);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the addresses of the selected rows in list order. Duplicates are not removed, so
         * the same address stored on two contacts appears twice.
         */
        public String[] getSelectedEmails() {
            ArrayList<String> selectedEmails = new ArrayList<String>();
            for (int i = 0; i < selectedItemsArray.size(); i++) {
                if (selectedItemsArray.get(i)) {
                    ContactWrapper contact = (ContactWrapper) getItem(i);
                    selectedEmails.add(contact.getUserEmail());
                }
            }
            String[] stockArr = new String[selectedEmails.size()];
            stockArr = selectedEmails.toArray(stockArr);
            return stockArr;
        }
    }

    /**
     * Dispatches on the clicked view's id. The four ids differ, so at most one branch acts per
     * click.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.selectAll) {
            adapter.selectAll();
            selectAll.setChecked(true);
            unselectAll.setChecked(false);
        }

        if (view.getId() == R.id.unselectAll) {
            adapter.deselectAll();
            unselectAll.setChecked(true);
            selectAll.setChecked(false);
        }

        if (view.getId() == R.id.next) {
            String[] selectedEmails = adapter.getSelectedEmails();

            // An empty selection shows a warning and does not ask about BCC, so the send path
            // always gets at least one address.
            if (selectedEmails.length == 0) {
                ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_warning,
                        R.string.you_must_select_at_least_one_address);
            } else {
                showCcOrBccDialog();
            }
        }

        if (view.getId() == R.id.cancel) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Both the Yes and No buttons are routed to this fragment's DialogInterface onClick. The
     * dialog is cancelable, so dismissing it with back sends nothing.
     */
    private void showCcOrBccDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton(R.string.alert_button_no, this);
        dialogBuilder.setPositiveButton(R.string.alert_button_yes, this);
        dialogBuilder.setMessage(R.string.use_bcc_message);

        ActivityHelper.showDialog(getActivity(), dialogBuilder.create());
    }

    /**
     * The selection is read again when the answer arrives. Yes puts the addresses in BCC and No
     * puts them in the To field. Any other button value does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityHelper.dismissDialog(dialog);

        String[] selectedEmails = adapter.getSelectedEmails();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            startGmailActivity(true, selectedEmails);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            startGmailActivity(false, selectedEmails);
        }
    }

    /**
     * Builds an ACTION_SEND intent with the rfc822 MIME type, so the chooser lists apps that
     * handle e-mail messages. The intent carries the attachment stream, the subject, the recipient
     * array in either EXTRA_BCC or EXTRA_EMAIL, and an HTML body.
     */
    private void startGmailActivity(boolean isBcc, String[] selectedEmails) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        if (isBcc) {
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC, selectedEmails);
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, selectedEmails);
        }

        String body;

        // The format string gets the URL as both of its arguments. Without a URL, a body with no
        // link is used.
        if (bcUrl != null) {
            body = getString(R.string.send_by_email_content_with_cloud_url, bcUrl, bcUrl);
        } else {
            body = getString(R.string.send_by_email_content);
        }

        Logger.i("body = " + body);

        // Html.fromHtml converts the markup into styled text, so the receiving app gets formatted
        // text rather than raw tags.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

        // The chooser is started and the host activity is closed at once, so the user does not
        // come back to this list after sending.
        startActivityForResult(Intent.createChooser(emailIntent, "Send email using"), 1);
        getActivity().finish();
    }

    /**
     * Called by the adapter after a toggle leaves every row selected.
     */
    public void onAllSelected() {
        selectAll.setChecked(true);
        unselectAll.setChecked(false);
    }

    /**
     * Called by the adapter after a toggle leaves no row selected.
     */
    public void onNothingSelected() {
        unselectAll.setChecked(true);
        selectAll.setChecked(false);
    }

    /**
     * Run before every toggle, so a mixed selection leaves both header checkboxes unchecked.
     */
    public void deselectButtons() {
        selectAll.setChecked(false);
        unselectAll.setChecked(false);
    }
}
