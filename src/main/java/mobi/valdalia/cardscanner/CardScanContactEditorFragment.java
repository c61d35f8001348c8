/*
 * Lets the user correct a scanned contact and then saves it back to both the database and the card
 * image. onCreate reads the contact id and card layout from the arguments. onActivityCreated looks
 * up the form fields and loads the contact into them. The next button calls saveAndFinish, which
 * re-reads the contact, overwrites it with the form text, marks it unsynced and stores it. It then
 * writes the same values into the layout's Text elements and runs SaveCardTask with that layout.
 * Every task outcome ends by opening the card details screen and closing the host activity.
 */
package mobi.valdalia.cardscanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.internal.wysiwyg.SaveCardTask;
import com.evririo.internal.wysiwyg.WysiwygFieldType;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.evririo.internal.wysiwyg.model.Text;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class CardScanContactEditorFragment extends BaseFragment {

    /**
     * Argument keys; onCreate throws if either one is missing, so build the bundle with
     * createArguments.
     */
    public static final String CONTACT_ID = "contactId";
    public static final String CARD_LAYOUT = "cardLayout";

    /**
     * Read from the arguments in onCreate and used each time the contact is loaded from BcbDAO.
     */
    private long contactId;
    /**
     * Null until getContent runs; saveAndFinish replaces it with a fresh database copy before
     * writing the form into it.
     */
    private ContactWrapper contact;
    /**
     * Deserialized from the arguments; saveCardLayoutData overwrites its Text elements in place
     * and it is then passed to SaveCardTask.
     */
    private CardLayout cardLayout;

    /**
     * Form fields stay null until onActivityCreated assigns them, so fillFormWithContactData and
     * saveContactData must not run before that.
     */
    private EditText companyPostcode;
    private EditText companyCountry;
    private EditText companyCity;
    private EditText companyAddress;
    private EditText companyNIP;
    private EditText companyWebsite;
    private EditText companyFax;
    private EditText userName;
    private EditText userSurname;
    private EditText userCorporateTitle;
    private EditText userPhoneLandline;
    private EditText userPhoneMobile;
    private EditText userEmail;
    private EditText facebook;
    private EditText twitter;
    private EditText youtube;
    private EditText googlePlus;
    private EditText linkedIn;
    private EditText skype;
    /**
     * Looked up only to be hidden; this screen never shows it.
     */
    private View createAccountContainer;
    /**
     * Assigned by ButterKnife.bind in onCreateView, which runs before the other field lookups in
     * onActivityCreated.
     */
    @BindView(R.id.previous)
    GradientFloatingActionButton previous;
    @BindView(R.id.next)
    GradientFloatingActionButton next;

    public static Fragment newInstance(long contactId, CardLayout cardLayout) {
        Bundle arguments = CardScanContactEditorFragment.createArguments(contactId, cardLayout);
        Fragment fragment = new CardScanContactEditorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * CardLayout is stored with putSerializable and cast back in onCreate, so the instance passed
     * here must be serializable.
     */
    public static Bundle createArguments(long contactId, CardLayout cardLayout) {
        Bundle arguments = new Bundle();
        arguments.putLong(CONTACT_ID, contactId);
        arguments.putSerializable(CARD_LAYOUT, cardLayout);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null || !getArguments().containsKey(CONTACT_ID) || !getArguments().containsKey(CARD_LAYOUT)) {
            throw new IllegalArgumentException("Required arguments not found in " + getClass().getSimpleName());
        }

        // Retains the instance only when it is not nested in a parent fragment, and nested
        // fragments cannot be retained. A retained instance keeps contact, so onActivityCreated
        // then skips reloading it.
        setRetainInstance(getParentFragment() == null);
        setHasOptionsMenu(true);
        contactId = getArguments().getLong(CONTACT_ID);
        cardLayout = (CardLayout) getArguments().getSerializable(CARD_LAYOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_editor, container, false);
        ButterKnife.bind(this, view);
        // There is only one step, so the next button shows a save icon and the previous button is
        // hidden.
        next.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wysiwyg_save));
        previous.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.spinner).setVisibility(View.GONE);

        // company info
        companyAddress = (EditText) findViewById(R.id.companyAddress);
        companyPostcode = (EditText) findViewById(R.id.companyPostcode);
        companyCity = (EditText) findViewById(R.id.companyCity);
        companyCountry = (EditText) findViewById(R.id.companyCountry);
        companyNIP = (EditText) findViewById(R.id.companyNIP);
        companyWebsite = (EditText) findViewById(R.id.companyWebsite);
        companyFax = (EditText) findViewById(R.id.companyFax);

        // user info
        userName = (EditText) findViewById(R.id.userName);
        userSurname = (EditText) findViewById(R.id.userSurname);
        userCorporateTitle = (EditText) findViewById(R.id.userCorporateTitle);
        userPhoneLandline = (EditText) findViewById(R.id.userPhoneLandline);
        userPhoneMobile = (EditText) findViewById(R.id.userPhoneMobile);
        userEmail = (EditText) findViewById(R.id.userEmail);

        // contact info
        facebook = (EditText) findViewById(R.id.facebook);
        twitter = (EditText) findViewById(R.id.twitter);
        youtube = (EditText) findViewById(R.id.youtube);
        googlePlus = (EditText) findViewById(R.id.googlePlus);
        linkedIn = (EditText) findViewById(R.id.linkedIn);
        skype = (EditText) findViewById(R.id.skype);

        createAccountContainer = findViewById(R.id.cloud_connect_container);
        createAccountContainer.setVisibility(View.GONE);

        // Loads from the database only when no contact is held yet, for example on first creation
        // and not after a retained instance is re-attached.
        if (contact == null) {
            getContent();
        }
    }

    /**
     * Fills the form from the stored contact. If the read fails with SQLiteCheckedException, it
     * logs the trace and closes the host activity instead of showing an empty form.
     */
    private void getContent() {
        try {
            contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contactId);
            fillFormWithContactData(contact);
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    /**
     * Re-reads the contact first, so fields the form does not edit (company name, company phones,
     * company email) keep their stored values. The form text is then written over the rest. The
     * order matters: the contact is updated in the database before SaveCardTask runs, and saveData
     * has already pushed the values into cardLayout.
     */
    private void saveAndFinish() {
        BcbDAO dao = BcbDAO.getInstance(getApplicationContext());
        try {
            contact = dao.getContactById(contactId);
            saveData();
            // Flags the local edit so a later sync picks it up, with the edit time in epoch
            // milliseconds.
            contact.setSyncStatus("NOT_SYNCED");
            contact.setLocalChanges(true);
            contact.setLocalUpdateDate(System.currentTimeMillis());
            dao.updateContactByContactId(contact);

            // Each of the four outcome callbacks calls the same finish, so the screen closes and
            // the details open whether the card image is saved, fails or throws.
            new SaveCardTask(getApplicationContext(), contact, true, true) {
                @Override
                public void onTaskStarted() {
                    ActivityHelper.showActivityIndicator(CardScanContactEditorFragment.this.getActivity());
                }

                @Override
                public void onSuccess(File front) {
                    finish();
                }

                @Override
                public void onFail(File front) {
                    finish();
                }

                @Override
                public void onException(Exception exception) {
                    finish();
                }

                @Override
                public void onInsufficientStorage(IOException exception) {
                    finish();
                }

                // Clears the progress indicator and sets the refresh and sync flags. It then opens
                // the details for the saved contact and closes the current activity.
                private void finish() {
                    ActivityHelper.hideActivityIndicator();
                    PropertiesManager.setRefreshContactsList(CardScanContactEditorFragment.this.getApplicationContext(), true);
                    PropertiesManager.setPerformSync(CardScanContactEditorFragment.this.getApplicationContext(), true);

                    Intent intent = CardDetailsActivity.prepareIntent(CardScanContactEditorFragment.this.getApplicationContext(),
                            CardScanContactEditorFragment.this.contact, false, CardDetailsSource.Value.CARD_SCANNED);
                    // If CardDetailsActivity is already in the task, the activities above it are
                    // removed rather than a second copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            }.execute(cardLayout);

        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    /**
     * The contact must be filled first, because saveCardLayoutData reads every value from contact.
     */
    private void saveData() {
        saveContactData();
        saveCardLayoutData();
    }

    /**
     * getText().toString() gives an empty string for a blank field, so cleared fields are stored
     * as "" rather than null. A social field left at its prefilled prefix is stored as that prefix
     * text.
     */
    private void saveContactData() {
        // company info
        contact.setCompanyAddress(this.companyAddress.getText().toString());
        contact.setCompanyCity(this.companyCity.getText().toString());
        contact.setCompanyCountry(this.companyCountry.getText().toString());
        contact.setCompanyFax(this.companyFax.getText().toString());
        contact.setCompanyNip(this.companyNIP.getText().toString());
        contact.setCompanyPostcode(this.companyPostcode.getText().toString());
        contact.setCompanyWebsite(this.companyWebsite.getText().toString());

        // user info
        contact.setUserCorporateTitle(this.userCorporateTitle.getText().toString());
        contact.setUserEmail(this.userEmail.getText().toString());
        contact.setUserName(this.userName.getText().toString());
        contact.setUserSurname(this.userSurname.getText().toString());
        // The combined name is always first name, one space, surname. For example, "Anna" with an
        // empty surname gives "Anna " with a trailing space, and two empty fields give " ".
        contact.setUserNameAndSurname(this.userName.getText().toString() + " " + this.userSurname.getText().toString());
        contact.setUserPhoneLandline(this.userPhoneLandline.getText().toString());
        contact.setUserPhoneMobile(this.userPhoneMobile.getText().toString());

        // contact info
        contact.setFacebook(this.facebook.getText().toString());
        contact.setGooglePlus(this.googlePlus.getText().toString());
        contact.setLinkedIn(this.linkedIn.getText().toString());
        contact.setTwitter(this.twitter.getText().toString());
        contact.setYoutube(this.youtube.getText().toString());
        contact.setSkype(this.skype.getText().toString());
    }

    /**
     * Handles the front list, then the back list; a side whose list is null is skipped.
     */
    private void saveCardLayoutData() {
        List<Draggable> draggables;
        if ((draggables = cardLayout.getDraggable()) != null) {
            saveCardLayoutDataForDraggables(draggables);
        }
        if ((draggables = cardLayout.getDraggableBack()) != null) {
            saveCardLayoutDataForDraggables(draggables);
        }
    }

    /**
     * Only Text elements carry contact values; every other Draggable kind is left unchanged.
     */
    private void saveCardLayoutDataForDraggables(List<Draggable> draggables) {
        for (Draggable draggable : draggables) {
            if (draggable instanceof Text) {
                Text text = (Text) draggable;
                saveCardLayoutDataForDraggable(text);
            }
        }
    }

    private void saveCardLayoutDataForDraggable(Text text) {
        // The element's reference chooses the contact value. If the reference maps to no field
        // type, or to a type with no case here, the element keeps its current text. The IMAGE_
        // cases still set the text of a Text element, using the matching social value.
        WysiwygFieldType fieldType = WysiwygFieldType.getFieldType(text.getReference());
        if (fieldType != null) {
            switch (fieldType) {
                case TEXT_COMPANY_NAME:
                    text.setText(contact.getCompanyName());
                    break;
                case TEXT_COMPANY_ADDRESS:
                    text.setText(contact.getCompanyAddress());
                    break;
                case TEXT_COMPANY_CITY:
                    text.setText(contact.getCompanyCity());
                    break;
                case TEXT_COMPANY_POSTCODE:
                    text.setText(contact.getCompanyPostcode());
                    break;
                case TEXT_COMPANY_COUNTRY:
                    text.setText(contact.getCompanyCountry());
                    break;
                case TEXT_COMPANY_NIP:
                    text.setText(contact.getCompanyNip());
                    break;
                case TEXT_COMPANY_WEBSITE:
                    text.setText(contact.getCompanyWebsite());
                    break;
                case TEXT_COMPANY_PHONE_LANDLINE:
                    text.setText(contact.getCompanyPhoneLandline());
                    break;
                case TEXT_COMPANY_PHONE_MOBILE:
                    text.setText(contact.getCompanyPhoneMobile());
                    break;
                case TEXT_COMPANY_EMAIL:
                    text.setText(contact.getCompanyEmail());
                    break;
                case TEXT_COMPANY_FAX:
                    text.setText(contact.getCompanyFax());
                    break;
                case TEXT_USER_NAME_AND_SURNAME:
                    text.setText(contact.getUserNameAndSurname());
                    break;
                case TEXT_USER_CORPORATE_TITLE:
                    text.setText(contact.getUserCorporateTitle());
                    break;
                case TEXT_USER_PHONE_LANDLINE:
                    text.setText(contact.getUserPhoneLandline());
                    break;
                case TEXT_USER_PHONE_MOBILE:
                    text.setText(contact.getUserPhoneMobile());
                    break;
                case TEXT_USER_EMAIL:
                    text.setText(contact.getUserEmail());
                    break;
                case IMAGE_FACEBOOK:
                    text.setText(contact.getFacebook());
                    break;
                case IMAGE_GOOGLE_PLUS:
                    text.setText(contact.getGooglePlus());
                    break;
                case IMAGE_LINKED_IN:
                    text.setText(contact.getLinkedIn());
                    break;
                case IMAGE_TWITTER:
                    text.setText(contact.getTwitter());
                    break;
                case IMAGE_SKYPE:
                    text.setText(contact.getSkype());
                    break;
                case IMAGE_YOUTUBE:
                    text.setText(contact.getYoutube());
                    break;
            }
        }
    }

    /**
     * Null values show as empty fields. Social fields with no value are prefilled with prefix
     * strings from resources, while skype has no prefix and starts empty.
     */
    private void fillFormWithContactData(ContactWrapper contact) {
        companyAddress.setText(contact.getCompanyAddress() != null ? contact.getCompanyAddress() : "");
        companyCity.setText(contact.getCompanyCity() != null ? contact.getCompanyCity() : "");
        companyCountry.setText(contact.getCompanyCountry() != null ? contact.getCompanyCountry() : "");
        companyFax.setText(contact.getCompanyFax() != null ? contact.getCompanyFax() : "");
        companyNIP.setText(contact.getCompanyNip() != null ? contact.getCompanyNip() : "");
        companyPostcode.setText(contact.getCompanyPostcode() != null ? contact.getCompanyPostcode() : "");
        companyWebsite.setText(contact.getCompanyWebsite() != null ? contact.getCompanyWebsite() : "");

        userCorporateTitle.setText(contact.getUserCorporateTitle() != null ? contact.getUserCorporateTitle() : "");
        userEmail.setText(contact.getUserEmail() != null ? contact.getUserEmail() : "");
        userName.setText(contact.getUserName() != null ? contact.getUserName() : "");
        userSurname.setText(contact.getUserSurname() != null ? contact.getUserSurname() : "");
        userPhoneLandline.setText(contact.getUserPhoneLandline() != null ? contact.getUserPhoneLandline() : "");
        userPhoneMobile.setText(contact.getUserPhoneMobile() != null ? contact.getUserPhoneMobile() : "");

        facebook.setText(contact.getFacebook() != null ? contact.getFacebook() : getString(R.string.facebook_prefix));
        googlePlus.setText(contact.getGooglePlus() != null ? contact.getGooglePlus() : getString(R.string.googleplus_prefix));
        linkedIn.setText(contact.getLinkedIn() != null ? contact.getLinkedIn() : getString(R.string.linkedin_prefix));
        twitter.setText(contact.getTwitter() != null ? contact.getTwitter() : getString(R.string.twitter_prefix));
        youtube.setText(contact.getYoutube() != null ? contact.getYoutube() : getString(R.string.youtube_prefix));
        skype.setText(contact.getSkype() != null ? contact.getSkype() : "");
    }

    /**
     * Only the next button is bound to this handler; any other id falls through and nothing
     * happens.
     */
    @OnClick(R.id.next)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                saveAndFinish();
                break;
        }
    }
}
