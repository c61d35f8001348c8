/*
 * Shows a form of business-card contact fields, prefills it from a contact passed in the arguments
 * or picked in a spinner of stored contacts, and on "next" turns the form into a ContactWrapper. A
 * factory method stores the template, background, mode and an optional contact or account id in
 * the arguments, and onCreate reads them back. onActivityCreated then looks up the views, fills
 * the form and builds the spinner through getContent. onResume and onStop rebuild the list,
 * restore or drop its images, and save and restore the selection. If a contact was passed in, the
 * result goes back to the calling activity; otherwise it is sent on to WysiwygActivity.
 */
package mobi.valdalia.cards.creator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.app.KeyboardUtils;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardCreateModeParam;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.WysiwygActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.model.SocialAppUser;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;

public class ContactEditorFragment extends BaseFragment {

    /**
     * Contact id of the placeholder entry that getContent puts first in the spinner. fillForm
     * skips a contact with this id, both adapter views hide the image and card for it, and picking
     * an item whose adapter id equals it clears the form.
     */
    private static final long FAKE_CONTACT_ID = -1;
    /**
     * Keys into the argument Bundle. If CONTACT is present, the fragment hides the spinner and
     * returns its result to the caller. Only the account-aware factory puts ACCOUNT_ID.
     */
    public static final String CARD_TEMPLATE = "cardTemplate";
    public static final String CARD_BACKGROUND = "cardBackground";
    public static final String CONTACT = "contact";
    public static final String MODE = "mode";
    public static final String ACCOUNT_ID = "accountId";

    private CardTemplateWrapper template;
    private CardBackgroundWrapper background;

    /**
     * Contact passed in under CONTACT, or null. createContact copies its contact and card ids so
     * the built contact refers to the same records.
     */
    private ContactWrapper contact;

    private EditText companyNIP;
    private EditText companyAddress;
    private EditText companyPostcode;
    private EditText companyCity;
    private EditText companyCountry;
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
    private View createAccountContainer;
    private Button createAccountButton;

    /**
     * Stays null until getContent builds a list. spinnerPosition is saved in onStop and applied
     * again in onResume.
     */
    private ContactsSpinnerAdapter<ContactWrapper> adapter;
    private Spinner spinner;
    private int spinnerPosition;

    @BindView(R.id.next)
    GradientFloatingActionButton next = null;
    @BindView(R.id.previous)
    GradientFloatingActionButton previous = null;
    /**
     * Read from MODE. In edit mode the next button shows a save icon and the previous button is
     * hidden; the flag is also passed to the analytics event and to WysiwygActivity.
     */
    private boolean editMode;

    /**
     * Factory for a new card with no prefilled contact and no account. The spinner of stored
     * contacts will be offered.
     */
    public static ContactEditorFragment newInstance(CardTemplateWrapper cardTemplate,
                                                    CardBackgroundWrapper cardBackground,
                                                    boolean editMode) {
        Bundle args = new Bundle();
        args.putSerializable(CARD_TEMPLATE, cardTemplate);
        args.putSerializable(CARD_BACKGROUND, cardBackground);
        args.putBoolean(MODE, editMode);

        ContactEditorFragment fragment = new ContactEditorFragment();
        fragment.setArguments(args);
        Logger.d("newInstance() call from " + ContactEditorFragment.class.getSimpleName());
        return fragment;
    }

    /**
     * Factory that also records an account id, which onNextClick copies onto the contact.
     * accountId must not be null, because putLong takes a primitive long and unboxing a null Long
     * throws.
     */
    public static Fragment newInstance(CardTemplateWrapper cardTemplate,
                                       CardBackgroundWrapper cardBackground,
                                       Long accountId,
                                       boolean editMode) {
        Bundle args = new Bundle();
        args.putSerializable(CARD_TEMPLATE, cardTemplate);
        args.putSerializable(CARD_BACKGROUND, cardBackground);
        args.putLong(ACCOUNT_ID, accountId);
        args.putBoolean(MODE, editMode);

        ContactEditorFragment fragment = new ContactEditorFragment();
        fragment.setArguments(args);
        Logger.d("newInstance() call from " + ContactEditorFragment.class.getSimpleName());
        return fragment;
    }

    /**
     * Factory for result mode: the given contact prefills the form, the spinner is hidden, and
     * next hands the edited contact back to the calling activity.
     */
    public static ContactEditorFragment newInstance(CardTemplateWrapper cardTemplate,
                                                    CardBackgroundWrapper cardBackground,
                                                    ContactWrapper contact,
                                                    boolean editMode) {
        Bundle args = new Bundle();
        args.putSerializable(CARD_TEMPLATE, cardTemplate);
        args.putSerializable(CARD_BACKGROUND, cardBackground);
        args.putSerializable(CONTACT, contact);
        args.putBoolean(MODE, editMode);

        ContactEditorFragment fragment = new ContactEditorFragment();
        fragment.setArguments(args);
        Logger.d("newInstance() call from " + ContactEditorFragment.class.getSimpleName());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes only when not nested, because the support library
        // refuses to retain fragments that sit inside another fragment.
        setRetainInstance(getParentFragment() == null);
        setHasOptionsMenu(true);

        // Arguments are read on every onCreate, so template, background and mode are the same
        // whether the instance is new or recreated.
        this.template = (CardTemplateWrapper) getArguments().getSerializable(CARD_TEMPLATE);
        this.background = (CardBackgroundWrapper) getArguments().getSerializable(CARD_BACKGROUND);
        this.editMode = getArguments().getBoolean(MODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_editor, container, false);
        // Binding here, right after inflation, makes next and previous usable by the time
        // onActivityCreated changes them.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The analytics event tells editing an existing card from adding a new one.
        if (this.editMode) {
            FlurrySendEventHelper.sendCardCreateEditTextScreen(CardCreateModeParam.Value.EDIT_CARD);
        } else {
            FlurrySendEventHelper.sendCardCreateEditTextScreen(CardCreateModeParam.Value.ADD_CARD);
        }

        // Views are looked up here because onCreateView has already inflated the layout by this
        // point.
        spinner = (Spinner) findViewById(R.id.spinner);

        companyAddress = (EditText) findViewById(R.id.companyAddress);
        companyPostcode = (EditText) findViewById(R.id.companyPostcode);
        companyCity = (EditText) findViewById(R.id.companyCity);
        companyCountry = (EditText) findViewById(R.id.companyCountry);
        companyNIP = (EditText) findViewById(R.id.companyNIP);
        companyWebsite = (EditText) findViewById(R.id.companyWebsite);
        companyFax = (EditText) findViewById(R.id.companyFax);
        userName = (EditText) findViewById(R.id.userName);
        userSurname = (EditText) findViewById(R.id.userSurname);
        userCorporateTitle = (EditText) findViewById(R.id.userCorporateTitle);
        userPhoneLandline = (EditText) findViewById(R.id.userPhoneLandline);
        userPhoneMobile = (EditText) findViewById(R.id.userPhoneMobile);
        userEmail = (EditText) findViewById(R.id.userEmail);
        facebook = (EditText) findViewById(R.id.facebook);
        twitter = (EditText) findViewById(R.id.twitter);
        youtube = (EditText) findViewById(R.id.youtube);
        googlePlus = (EditText) findViewById(R.id.googlePlus);
        linkedIn = (EditText) findViewById(R.id.linkedIn);
        skype = (EditText) findViewById(R.id.skype);

        createAccountContainer = findViewById(R.id.cloud_connect_container);

        // The contact is read from the arguments only while the field is null. On a retained
        // instance the field is already set, so this step and fillForm are skipped.
        if (contact == null) {
            contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
            if (contact != null) {
                fillForm(contact);
            }
        }

        // In result mode the spinner is hidden. Otherwise it is filled here only if no adapter
        // exists yet.
        if (getArguments().containsKey(CONTACT)) {
            spinner.setVisibility(View.GONE);
        } else if (adapter == null) {
            getContent();
        }

        // The create-account prompt is shown only to users who are not logged in.
        if (!PropertiesManager.isLoggedIn(getApplicationContext())) {
            createAccountContainer.setVisibility(View.VISIBLE);
        } else {
            createAccountContainer.setVisibility(View.GONE);
        }

        createAccountButton = (Button) findViewById(R.id.cloud_connect);
        // Opens the account creation screen; the false flag is passed through to
        // CreateAccountActivity.prepareIntent as it stands.
        createAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(CreateAccountActivity.prepareIntent(getActivity(), false));
            }
        });

        // Must run after the ButterKnife binding, since it changes the bound next and previous
        // buttons.
        if (editMode) {
            next.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_wysiwyg_save));
            previous.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list on every resume, so contacts added elsewhere show up. restoreImages
        // then undoes a removeImages done in onStop, on whichever adapter is current.
        getContent();
        if (adapter != null) {
            adapter.restoreImages();
        }

        if (spinner != null) {
            // Each new listener starts with firstCall true, so the callback caused by setSelection
            // is ignored and the form the user sees is not overwritten.
            spinner.setOnItemSelectedListener(new OnItemSelectedListenerImplementation());
            spinner.setSelection(spinnerPosition);
        }

    }

    @Override
    public void onStop() {
        if (spinner != null) {
            // Saves the selection before the fragment stops so onResume can select the same row
            // again.
            spinnerPosition = spinner.getSelectedItemPosition();
        }
        if (adapter != null) {
            // Clears the rows' images while the fragment is not visible; onResume loads them
            // again.
            adapter.removeImages();
        }
        super.onStop();
    }

    /**
     * Copies each contact field into its EditText, turning null into an empty string. The
     * placeholder is skipped, but a contact with a null id is filled, because the null check comes
     * first and so avoids unboxing null.
     */
    private void fillForm(ContactWrapper c) {

        if (c.getContactId() == null
                || c.getContactId() != FAKE_CONTACT_ID) {
            companyAddress.setText(c.getCompanyAddress() != null ? c.getCompanyAddress() : "");
            companyCity.setText(c.getCompanyCity() != null ? c.getCompanyCity() : "");
            companyCountry.setText(c.getCompanyCountry() != null ? c.getCompanyCountry() : "");
            companyFax.setText(c.getCompanyFax() != null ? c.getCompanyFax() : "");
            companyNIP.setText(c.getCompanyNip() != null ? c.getCompanyNip() : "");
            companyPostcode.setText(c.getCompanyPostcode() != null ? c.getCompanyPostcode() : "");
            companyWebsite.setText(c.getCompanyWebsite() != null ? c.getCompanyWebsite() : "");
            userCorporateTitle.setText(c.getUserCorporateTitle() != null ? c.getUserCorporateTitle() : "");
            userEmail.setText(c.getUserEmail() != null ? c.getUserEmail() : "");
            userName.setText(c.getUserName() != null ? c.getUserName() : "");
            userSurname.setText(c.getUserSurname() != null ? c.getUserSurname() : "");
            userPhoneLandline.setText(c.getUserPhoneLandline() != null ? c.getUserPhoneLandline() : "");
            userPhoneMobile.setText(c.getUserPhoneMobile() != null ? c.getUserPhoneMobile() : "");

            facebook.setText(c.getFacebook() != null ? c.getFacebook() : "");
            googlePlus.setText(c.getGooglePlus() != null ? c.getGooglePlus() : "");
            linkedIn.setText(c.getLinkedIn() != null ? c.getLinkedIn() : "");
            twitter.setText(c.getTwitter() != null ? c.getTwitter() : "");
            youtube.setText(c.getYoutube() != null ? c.getYoutube() : "");
            skype.setText(c.getSkype() != null ? c.getSkype() : "");
        }
    }

    /**
     * Builds a new contact from the current text of every field rather than changing the passed-in
     * one; only its contact and card ids are carried over. The full name joins name and surname
     * with one space, so "A" and "B" give "A B", and two empty fields give " ". The result is
     * always marked as owned.
     */
    private ContactWrapper createContact() {
        ContactWrapper contact = new ContactWrapper();
        if (this.contact != null) {
            contact.setContactId(this.contact.getContactId());
            contact.setCardId(this.contact.getCardId());
        }

        contact.setCompanyAddress(companyAddress.getText().toString());
        contact.setCompanyCity(companyCity.getText().toString());
        contact.setCompanyCountry(companyCountry.getText().toString());
        contact.setCompanyFax(companyFax.getText().toString());
        contact.setCompanyNip(companyNIP.getText().toString());
        contact.setCompanyPostcode(companyPostcode.getText().toString());
        contact.setCompanyWebsite(companyWebsite.getText().toString());
        contact.setUserCorporateTitle(userCorporateTitle.getText().toString());
        contact.setUserEmail(userEmail.getText().toString());

        contact.setUserName(userName.getText().toString());
        contact.setUserSurname(userSurname.getText().toString());
        contact.setUserNameAndSurname(userName.getText().toString() + " " + userSurname.getText().toString());

        contact.setUserPhoneLandline(userPhoneLandline.getText().toString());
        contact.setUserPhoneMobile(userPhoneMobile.getText().toString());

        contact.setFacebook(facebook.getText().toString());
        contact.setGooglePlus(googlePlus.getText().toString());
        contact.setLinkedIn(linkedIn.getText().toString());
        contact.setTwitter(twitter.getText().toString());
        contact.setYoutube(youtube.getText().toString());
        contact.setSkype(skype.getText().toString());

        contact.setOwner(true);

        return contact;
    }

    /**
     * Loads the stored contacts; when a social user is logged in and stored, puts that user's
     * mapped contact first. With no social login and no stored contacts, the spinner is hidden and
     * the current adapter is kept. Otherwise the placeholder goes to index 0: a social contact
     * plus two stored ones gives placeholder, social, stored, stored. On a database error the
     * stack trace is printed, an error dialog is shown, and the adapter is left as it was.
     */
    public void getContent() {
        BcbDAO dao = BcbDAO.getInstance(getApplicationContext());
        try {
            // Copied into an ArrayList so the inserts at index 0 below work whatever list type the
            // DAO returns.
            List<ContactWrapper> items = new ArrayList<>(dao.getContacts(true, null, null));
            if (PropertiesManager.isSocialUserLoggedIn(getActivity())) {
                SocialAppUser socialAppUser = PropertiesManager.getSocialAppUser(getActivity());
                if (socialAppUser != null) {
                    ContactWrapper contact = new ContactWrapper.SOCIAL_USER_TO_CONTACT_MAPPER().map(socialAppUser);
                    items.add(0, contact);
                }
            } else if (items.isEmpty()) {
                spinner.setVisibility(View.GONE);
                return;
            }

            items.add(0, createFakeContact());
            adapter = new ContactsSpinnerAdapter<ContactWrapper>(getActivity(), items);
            spinner.setAdapter(adapter);
            // A fresh listener with firstCall true ignores the callback fired when the new adapter
            // is attached.
            spinner.setOnItemSelectedListener(new OnItemSelectedListenerImplementation());
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            BcbDAO.showSQLiteErrorDialog(getActivity());
        }
    }

    /**
     * Only the id and the display name are set. The name is the localized copy-from-card label, so
     * this row works as a prompt rather than as a real contact.
     */
    private ContactWrapper createFakeContact() {
        ContactWrapper c = new ContactWrapper();
        c.setContactId(FAKE_CONTACT_ID);
        c.setUserName(getApplicationContext().getString(R.string.copy_data_from_card));
        return c;
    }

    /**
     * Adapter for the spinner. The closed view and the dropdown rows both show a contact's card
     * bitmap, loaded with Glide from the new-business-cards directory. A removeImages flag lets
     * the fragment blank every image without dropping the items.
     */
    private static class ContactsSpinnerAdapter<T extends ContactWrapper> extends ArrayAdapter<T> {

        private final LayoutInflater inflater;
        private final Context context;
        private boolean removeImages;
        private String businessCardsPath;

        public ContactsSpinnerAdapter(Activity activity, List<T> objects) {
            // The ArrayAdapter and Glide get the application context, while the rows are inflated
            // with the activity's inflater.
            super(activity.getApplicationContext(), R.layout.item_contact_spinner_adapter, objects);
            setDropDownViewResource(R.layout.item_contact_spinner_dropdown_adapter);
            inflater = activity.getLayoutInflater();
            context = activity.getApplicationContext();
            businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(context);
        }

        /**
         * Returns the contact id so the selection listener can recognise the placeholder by its
         * id. If getting that id throws, for example when a null id is unboxed, the position is
         * used instead.
         */
        @Override
        public long getItemId(int position) {
            long id;
            try {
                id = getItem(position).getContactId();
            } catch (Exception e) {
                id = super.getItemId(position);
            }
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. Visibility set while binding an earlier
            // item stays on that row unless a branch below changes it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contact_spinner_adapter, parent, false);
            }

            T item = getItem(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            CardView card = (CardView) convertView.findViewById(R.id.card_item);
            LinearLayout dataContainer = (LinearLayout) convertView.findViewById(R.id.data_container);

            // While images are removed, only the drawable is cleared; text and visibility are left
            // as they are.
            if (removeImages) {
                image.setImageDrawable(null);
            } else {
                // Rows for the social-login contact load the card bitmap without changing any
                // visibility.
                if (item.isSocialLogin()) {
                    // The bitmap is looked up first at cardBitmapUrl under the cards directory. If
                    // that file is missing, the fallback is a file named "bitmap" inside the
                    // contact's directoryUrl.
                    File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
                    if (!bitmapFile.exists()) {
                        bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
                    }
                    // Both listener callbacks return false, so Glide goes on with its default
                    // handling and puts the result or error into the image view.
                    Glide.with(context).load(bitmapFile).crossFade().listener(new RequestListener<File, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            return false;
                        }
                    }).into(image);
                } else {
                    // The placeholder shows only its label: the second text line, the image and
                    // the card are hidden.
                    if (item.getContactId() == FAKE_CONTACT_ID) {
                        text2.setVisibility(View.GONE);
                        image.setVisibility(View.GONE);
                        card.setVisibility(View.GONE);
                    } else {
                        // For a stored contact, the closed spinner hides the data container and
                        // shows the card.
                        dataContainer.setVisibility(View.GONE);
                        card.setVisibility(View.VISIBLE);
                        File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
                        if (!bitmapFile.exists()) {
                            bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
                        }
                        Glide.with(context).load(bitmapFile).crossFade().listener(new RequestListener<File, GlideDrawable>() {

                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                return false;
                            }
                        }).into(image);
                    }
                }
            }

            // The text is set on every bind, also while images are removed. A null company name
            // becomes an empty string so a recycled row does not keep the previous item's text.
            text1.setText(item.getUserNameAndSurname());
            if (item.getCompanyName() != null) {
                text2.setText(item.getCompanyName());
            } else {
                text2.setText("");
            }

            return convertView;
        }

        /**
         * Works like getView but sets visibility in each branch. Dropdown rows are recycled
         * between the placeholder and real contacts, so a row hidden for the placeholder is shown
         * again for a contact.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contact_spinner_dropdown_adapter, parent, false);
            }

            T item = getItem(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            CardView card = (CardView) convertView.findViewById(R.id.card_item);

            if (removeImages) {
                image.setImageDrawable(null);
            } else {
                if (item.isSocialLogin()) {
                    text2.setVisibility(View.VISIBLE);
                    image.setVisibility(View.VISIBLE);
                    card.setVisibility(View.VISIBLE);
                    File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
                    if (!bitmapFile.exists()) {
                        bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
                    }
                    Glide.with(context).load(bitmapFile).crossFade().listener(new RequestListener<File, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            return false;
                        }
                    }).into(image);
                } else {
                    if (item.getContactId() == FAKE_CONTACT_ID) {
                        text2.setVisibility(View.GONE);
                        image.setVisibility(View.GONE);
                        card.setVisibility(View.GONE);
                    } else {
                        text2.setVisibility(View.VISIBLE);
                        image.setVisibility(View.VISIBLE);
                        card.setVisibility(View.VISIBLE);
                        File bitmapFile = new File(businessCardsPath, item.getCardBitmapUrl());
                        if (!bitmapFile.exists()) {
                            bitmapFile = new File(businessCardsPath + "/" + item.getDirectoryUrl(), "bitmap");
                        }
                        Glide.with(context).load(bitmapFile).crossFade().listener(new RequestListener<File, GlideDrawable>() {

                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                return false;
                            }
                        }).into(image);
                    }
                }
            }
            text1.setText(item.getUserNameAndSurname());
            if (item.getCompanyName() != null) {
                text2.setText(item.getCompanyName());
            } else {
                text2.setText("");
            }
            return convertView;
        }

        /**
         * Calls notifyDataSetChanged only when the flag actually changes, so repeated calls do not
         * redraw the rows.
         */
        public void removeImages() {
            if (!removeImages) {
                removeImages = true;
                notifyDataSetChanged();
            }
        }

        /**
         * Clears the flag and redraws, so the binding code loads the bitmaps again.
         */
        public void restoreImages() {
            if (removeImages) {
                removeImages = false;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the form when the placeholder is picked. The social fields are preset to their
     * profile URL prefixes so the user only adds the handle; skype stays empty.
     */
    protected void clearForm() {
        companyAddress.setText("");
        companyCity.setText("");
        companyCountry.setText("");
        companyFax.setText("");
        companyNIP.setText("");
        companyPostcode.setText("");
        companyWebsite.setText("");
        userCorporateTitle.setText("");
        userEmail.setText("");
        userName.setText("");
        userSurname.setText("");
        userPhoneLandline.setText("");
        userPhoneMobile.setText("");
        facebook.setText("http://www.facebook.com/");
        googlePlus.setText("http://plus.google.com/");
        linkedIn.setText("http://www.linkedin.com/in/");
        twitter.setText("http://twitter.com/");
        youtube.setText("http://www.youtube.com/user/");
        skype.setText("");
    }

    /**
     * Builds the contact from the form and attaches the account id when the arguments hold one. In
     * result mode, the activity's own starting intent is copied, the contact is added under
     * CONTACT, RESULT_OK is set and the activity finishes. Otherwise the keyboard is hidden and
     * the WYSIWYG editor starts with template, background, contact and mode.
     */
    @OnClick(R.id.next)
    public void onNextClick() {
        ContactWrapper contact = createContact();

        if ((getArguments().containsKey(ACCOUNT_ID))) {
            long accountId = getArguments().getLong(ACCOUNT_ID);
            Logger.i("accountId = " + accountId);
            contact.setAccountId(accountId);
        } else {
            Logger.i("arguments do not contain accountId");
        }

        if (getArguments().containsKey(CONTACT)) {
            Intent intent = new Intent(getActivity().getIntent());
            intent.putExtra(CONTACT, contact);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            KeyboardUtils.hideKeyboard(this);
            startActivity(WysiwygActivity.prepareIntent(template, background, contact, getApplicationContext(), this.editMode));
        }
    }

    /**
     * Going back simply finishes the host activity; nothing entered in the form is kept.
     */
    @OnClick(R.id.previous)
    public void onPreviousClick() {
        getActivity().finish();
    }

    /**
     * Spinner calls onItemSelected once when an adapter or selection is set, without user action.
     * firstCall drops that call so the form keeps its contents. Later picks either clear the form,
     * when the id is the placeholder's, or fill it from the picked contact.
     */
    private final class OnItemSelectedListenerImplementation implements AdapterView.OnItemSelectedListener {
        private boolean firstCall = true;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (firstCall) {
                firstCall = false;
            } else {
                if (id == FAKE_CONTACT_ID) {
                    clearForm();
                } else {
                    ContactWrapper c = adapter.getItem(position);
                    if (c != null) {
                        fillForm(c);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }
}
