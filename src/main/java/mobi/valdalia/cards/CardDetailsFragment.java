/*
 * Shows one business card with front and back faces that flip on a vertical swipe, and turns
 * phone, email, web, social and map fields into tap actions, next to share, export, edit, delete
 * and sync controls. A stored contact's archive is unzipped and loaded into each face after that
 * face's first measure. Received bytes instead become a file, are loaded, inserted as a new
 * contact and reopened in a fresh details screen. While started, the fragment may bind to the sync
 * service, whose callbacks recolour the sync dot. The static cardLayout holds the last loaded
 * layout, which the overflow setup and the profile editor read.
 */
package mobi.valdalia.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.bcb.flurry.params.ChannelTypeParam;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.Response;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.evririo.internal.wysiwyg.AnimateRotationTask;
import com.evririo.internal.wysiwyg.CardFrameLayout;
import com.evririo.internal.wysiwyg.LoadCardTask;
import com.evririo.internal.wysiwyg.OnWysiwygTouchListener;
import com.evririo.internal.wysiwyg.RichEditText;
import com.evririo.internal.wysiwyg.RichImageView;
import com.evririo.internal.wysiwyg.WysiwygActivity;
import com.evririo.internal.wysiwyg.WysiwygFieldType;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.evririo.internal.wysiwyg.model.Text;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.CardWidgetProvider;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.beacon.BeaconSaverDialogFragment;
import mobi.valdalia.cardscanner.CardScanContactEditorActivity;
import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.ChangeBusinessCardAccountParameter;
import mobi.valdalia.cloud.ChangeBusinessCardAccountTaskAbstract;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.SelectCardSyncAccountDialogFragment;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.UploadBusinessCardTaskAbstract;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.cloud.model.UploadBusinessCardResponse;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;
import mobi.valdalia.qr.QrCodeGenerator;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionButton;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;
import mobi.valdalia.galtato.util.ShHelper;

/**
 * Acts as its own click listener for the back button, the sync dot and the overflow items. It also
 * receives card-frame measure callbacks, sync service progress, the chosen sync account and the
 * chosen share type; each callback is described at its method.
 */
public class CardDetailsFragment extends BaseFragment implements CardFrameLayout.CardFrameLayoutCallback, View.OnClickListener, SyncBusinessCardsIntentService.Callback, OnAccountSelectListener, CardShareListFragment.ShareCallback {
    /**
     * Argument key read in loadCard: when true, the automatic sync-account prompt after the front
     * face loads is skipped, even for a card with no account.
     */
    public static final String ASK_ABOUT_ACCOUNT_IF_NOT_SPECIFIED = "askAboutAccountIfNotSpecified";
    public static final String CONTACT = "contact";
    /**
     * Optional argument, put only when a non-null update date is given, so containsKey in
     * LoadReceivedCardTask tells whether a date was supplied with a conflict download.
     */
    public static final String UPDATE_DATE = "updateDate";
    public static final String QR_CODE_MESSAGE = "QR_CODE_MESSAGE";
    public static final String CARD_SOURCE = "cardSource";
    public static final String RECEIVED_BYTE_ARRAY = "RECEIVED_BYTE_ARRAY";
    /**
     * Key for the conflict flag; its stored string is "forceUpdate", and the same boolean is later
     * passed as the forceUpdate constructor argument of LoadReceivedCardTask.
     */
    public static final String RESOLVING_CONFLICT = "forceUpdate";
    public static final String ATTACHMENT_BYTE_ARRAY = "ATTACHMENT_BYTE_ARRAY";
    /**
     * Fallback file name used by prepareFileUri and the send methods when the built name is empty.
     */
    public static final String EMPTY_ATTACHMENT_DEFAULT_NAME = "BCB Card";
    private static final String PROGRESS_DIALOG_FRAGMENT = "progressDialogFragment";
    /**
     * Request code handed to the QR scanner launcher for the SCAN_QR share choice.
     */
    final static int SCAN_QR_REQUEST_CODE = 50;
    /**
     * Request code of the contacts insert intent started by exportContact.
     */
    final static int CONTACT_SAVE_INTENT_REQUEST = 13;
    /**
     * Static, so one value is shared by every instance. Each successful load of either face, and
     * each received card load, replaces it, and setupActionsInOverflowMenu and the edit-profile
     * action read whatever was loaded last.
     */
    private static CardLayout cardLayout;
    private ContactWrapper contact;
    private String qrCodeMessage;
    /**
     * Stays -1 until onFirstMeasureFinished runs returnCardVersion; after that it holds the
     * archive's version, or 4 by default, and restoreCardLayout receives it for both faces.
     */
    private int cardVer = -1;
    private CardFrameLayout cardFrameFrontLayout;
    private CardFrameLayout cardFrameBackLayout;
    private ImageButton syncStatusButton;
    private View qrCodeContainer;
    private ImageView qrCode;
    /**
     * True only between a successful bindService in onStart and the unbind in onStop.
     */
    private boolean bound;
    private CardDetailsSource.Value sourceValue;
    /**
     * Once connected, the onLocalBusinessCardSync callbacks below start to arrive and drive the
     * sync dot; a disconnect needs no handling here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the sync service, register for its callbacks
            SyncBusinessCardsIntentService.ServiceBinder binder = (SyncBusinessCardsIntentService.ServiceBinder) service;
            SyncBusinessCardsIntentService syncBusinessCardsIntentService = binder.getService();
            syncBusinessCardsIntentService.setCallback(CardDetailsFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    private Uri[] uris;
    private CardExchangeProgressDialogFragment progressDialogFragment;
    /**
     * Filled in the background by CardFileToByteArrayConvertorTask from the contact's archive.
     * onActivityCreated starts that conversion only while this is still null, so it does not run
     * again on the same instance once the bytes exist.
     */
    private byte[] cardByteArray;
    /**
     * One swipe listener per face. setupChildrenInCardFrameLayout also installs the face's
     * listener on every text and image child, so a swipe that starts on a child still flips the
     * card.
     */
    private SwipeDetectorTouchListener cardFrameFrontTouchListener;
    private SwipeDetectorTouchListener cardFrameBackTouchListener;
    /**
     * Set by setupActionsInOverflowMenu. It is true when the layout has no draggables on either
     * side or an OCR text element was found, and it decides which overflow items are hidden and
     * whether the OCR action menu is filled.
     */
    private boolean hasAnyOcrElementOrEmptyDragables = false;

    /**
     * Bound in onCreateView by ButterKnife. The main menu leads to the share list, and the OCR
     * menu holds one mini button per OCR action; onCreateView and setupActionsInOverflowMenu make
     * each menu hide the other's button while it is open.
     */
    @BindView(R.id.floatingMenu) GradientFloatingActionMenu floatingMenu;
    @BindView(R.id.ocrFloatingMenu) GradientFloatingActionMenu ocrFloatingMenu;


    /**
     * Builds the fragment with an empty bundle. With no contact, the first front measure finds
     * neither a QR message nor attachment bytes, so both faces just turn transparent.
     */
    public static CardDetailsFragment newInstance() {
        Bundle args = new Bundle();

        CardDetailsFragment f = new CardDetailsFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the fragment for a stored contact, passed as a Serializable argument;
     * onActivityCreated replaces it with the database row when a lookup succeeds.
     */
    public static CardDetailsFragment newInstance(ContactWrapper contact, boolean askAboutAccountIfNotSpecified, CardDetailsSource.Value cardSourceValue) {

        Bundle args = new Bundle();
        args.putSerializable(CONTACT, contact);
        args.putBoolean(ASK_ABOUT_ACCOUNT_IF_NOT_SPECIFIED, askAboutAccountIfNotSpecified);
        args.putSerializable(CARD_SOURCE, cardSourceValue);

        CardDetailsFragment f = new CardDetailsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the fragment for scanned QR text. With no contact, checkAndHandleQrCodeMessage runs
     * once the front is measured and always finishes the host activity, first opening the link
     * when it points to a .bc file.
     */
    public static CardDetailsFragment newInstance(String qrCodeMessage, CardDetailsSource.Value cardSourceValue) {

        Bundle args = new Bundle();
        args.putSerializable(QR_CODE_MESSAGE, qrCodeMessage);
        args.putSerializable(CARD_SOURCE, cardSourceValue);

        CardDetailsFragment f = new CardDetailsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the fragment for received card bytes, which the CardByteArrayToFileConverterTask and
     * LoadReceivedCardTask chain writes to a file, loads and stores as a new contact.
     */
    public static CardDetailsFragment newInstance(byte[] attachmentByteArray, boolean resolvingConflict, Long updateDate, CardDetailsSource.Value cardSourceValue) {

        Bundle args = new Bundle();
        args.putByteArray(ATTACHMENT_BYTE_ARRAY, attachmentByteArray);
        args.putBoolean(RESOLVING_CONFLICT, resolvingConflict);
        args.putSerializable(CARD_SOURCE, cardSourceValue);
        if (updateDate != null) {
            args.putLong(UPDATE_DATE, updateDate);
        }

        CardDetailsFragment f = new CardDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the layout and binds both menus. The OCR menu button starts hidden and only appears
     * when setupActionsInOverflowMenu finds at least one OCR action.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_details, container, false);
        ButterKnife.bind(this, view);

        floatingMenu.setIconAnimated(true);
        floatingMenu.setClosedOnTouchOutside(true);

        ocrFloatingMenu.setClosedOnTouchOutside(true);
        ocrFloatingMenu.hideMenuButton(false);

        // The main button works in two taps: on a closed menu it only opens it, and on an open
        // menu it shows the share list and closes the menu.
        floatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(floatingMenu.isOpened()) {
                    prepareShareTypesAndShowFragment();
                    floatingMenu.close(true);
                } else {
                    floatingMenu.open(true);
                }
            }
        });

        // The main button is hidden while the OCR menu is open and shown again when it closes;
        // setupActionsInOverflowMenu adds the opposite link.
        ocrFloatingMenu.setOnMenuToggleListener(new GradientFloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if(opened) {
                    floatingMenu.hideMenuButton(true);
                } else {
                    floatingMenu.showMenuButton(true);
                }
            }
        });

        return view;
    }

    /**
     * Clears any QR overlay first, then acts on the "SCAN_RESULT" text. A web URL containing ".bc"
     * opens a new details screen for that card link and finishes this one, any other web URL opens
     * with ACTION_VIEW, and other text is ignored.
     */
    public void onQrCodeScanned(Intent data) {
        qrCode.setImageDrawable(null);
        qrCodeContainer.setVisibility(View.GONE);
        String qrCodeMessage = data.getStringExtra("SCAN_RESULT");
        Logger.d("QR=" + qrCodeMessage);
        if (isUrlToBcFile(qrCodeMessage)) {
            startActivity(CardDetailsActivity.prepareIntentWithBcUrl(getApplicationContext(), qrCodeMessage, false, null, CardDetailsSource.Value.CARD_RECEIVED_FROM_LINK));
            getActivity().finish();
        } else if (isUrl(qrCodeMessage)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(qrCodeMessage));
            startActivity(i);
        }
    }

    private void showIncorrectQrCodeDialog() {
        ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.qr_code_incorrect_please_retry, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the card faces, the touch listeners and the overflow items, reads the contact and
     * source from the arguments, and starts reading the archive into bytes. It also reuses or
     * creates the progress dialog and refreshes the contact from the database. Card content itself
     * is loaded later, from onFirstMeasureFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.back).setOnClickListener(this);
        syncStatusButton = (ImageButton) findViewById(R.id.sync_status_button);
        syncStatusButton.setOnClickListener(this);
        qrCode = (ImageView) findViewById(R.id.qrCode);
        qrCodeContainer = findViewById(R.id.qrCodeContainer);
        cardFrameFrontLayout = (CardFrameLayout) findViewById(R.id.cardFront);
        cardFrameBackLayout = (CardFrameLayout) findViewById(R.id.cardBack);
        // Both faces report their first measure through onFirstMeasureFinished, and that callback
        // is what starts loading the card.
        cardFrameFrontLayout.setCardFrameLayoutCallback(this);
        cardFrameBackLayout.setCardFrameLayoutCallback(this);
        // Front-face gestures: each swipe starts one AnimateRotationTask per face on the thread
        // pool, so both faces rotate in parallel. The back face gets true as the first flag, and
        // the second flag is false for a downward swipe and true for an upward one.
        cardFrameFrontTouchListener = new SwipeDetectorTouchListener() {

            @Override
            public void onTopToBottomSwipe() {
                Logger.i("cardFrameFrontLayout onTopToBottomSwipe");
                (new AnimateRotationTask(cardFrameBackLayout, true, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                (new AnimateRotationTask(cardFrameFrontLayout, false, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Sets the pressed state from ACTION_DOWN to ACTION_UP so the face shows it, then
                // returns what the swipe detector decides for the event.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                }
                if (action == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                }
                return super.onTouch(v, event);
            }


            // A tap with no swipe becomes a normal click, which reaches the field listener that
            // setupChildrenInCardFrameLayout installed on the tapped view.
            @Override
            public void onTap(View v) {
                v.performClick();
            }

            @Override
            public void onBottomToTopSwipe() {
                Logger.i("cardFrameFrontLayout onBottomToTopSwipe");
                (new AnimateRotationTask(cardFrameBackLayout, true, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                (new AnimateRotationTask(cardFrameFrontLayout, false, true))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Of the four swipe handlers, only this upward flip from the front sends an
                // analytics flip event.
                FlurrySendEventHelper.sendCardDetailsFlipEventClick();
            }


        };
        // Back-face gestures mirror the front ones, except that here the front face gets true as
        // the first flag. Neither swipe sends an analytics event.
        cardFrameBackTouchListener = new SwipeDetectorTouchListener() {


            @Override
            public void onTopToBottomSwipe() {
                Logger.i("cardFrameBackLayout onTopToBottomSwipe");
                (new AnimateRotationTask(cardFrameBackLayout, false, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                (new AnimateRotationTask(cardFrameFrontLayout, true, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                }
                if (action == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                }
                return super.onTouch(v, event);
            }

            @Override
            public void onTap(View v) {
                v.performClick();
            }

            @Override
            public void onBottomToTopSwipe() {
                Logger.i("cardFrameBackLayout onBottomToTopSwipe");
                (new AnimateRotationTask(cardFrameBackLayout, false, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                (new AnimateRotationTask(cardFrameFrontLayout, true, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        cardFrameFrontLayout.setOnTouchListener(cardFrameFrontTouchListener);
        cardFrameBackLayout.setOnTouchListener(cardFrameBackTouchListener);
        // The argument copy comes first; below, for subscribers or for contacts with a database
        // id, it is replaced by the stored row.
        contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
        sourceValue = (CardDetailsSource.Value) getArguments().getSerializable(CARD_SOURCE);

        // The screen-view analytics event needs both a contact and a source, so QR and attachment
        // launches, which carry no contact, skip it.
        if (contact != null && sourceValue != null) {
            FlurrySendEventHelper.sendCardDetailsScreen(contact, sourceValue);
        }
        // Beam is set up with the argument contact, before the database refresh below.
        checkBeamAvailability();

        // Reads the stored archive into cardByteArray in the background. It is skipped when the
        // contact has no archive name, the name is empty, or the bytes were already read.
        if (contact != null && cardByteArray == null) {
            String archiveUrl = contact.getArchiveUrl();
            if (archiveUrl != null && !archiveUrl.equals("")) {
                File zipFile = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
                new CardFileToByteArrayConvertorTask().execute(zipFile);
            }

        }
        // Reuses a dialog that the child fragment manager restored under PROGRESS_DIALOG_FRAGMENT
        // before creating a new one, so onStop can dismiss the instance actually on screen.
        if (progressDialogFragment == null) {
            progressDialogFragment = (CardExchangeProgressDialogFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT);
            if (progressDialogFragment == null) {
                progressDialogFragment = CardExchangeProgressDialogFragment.newInstance();
            }
        }
        // With an active subscription the contact is looked up by contact id, or else by card id,
        // so the sync dot reflects the stored status. A lookup that returns no row puts the
        // argument copy back, and one that throws leaves the argument copy in place.
        if (contact != null && PropertiesManager.isSubscriptionActive(getApplicationContext())) {
            BcbDAO dao = BcbDAO.getInstance(getApplicationContext());
            try {
                if (contact.getContactId() != null) {
                    contact = dao.getContactById(contact.getContactId());
                } else if (contact.getCardId() != null) {
                    contact = dao.getContactByCardId(contact.getCardId());
                }
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
            }
            if (contact == null) {
                contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
            }
            // Dot colours: SYNCED is green, IN_SYNC orange, and NOT_SYNCED and CONFLICT red; any
            // other status leaves the button's current image.
            String syncStatus = contact.getSyncStatus();
            Logger.i("sync status = " + syncStatus);
            if (syncStatus.equals("SYNCED")) {
                syncStatusButton.setImageResource(R.drawable.sync_green_dot);
            } else if (syncStatus.equals("IN_SYNC")) {
                syncStatusButton.setImageResource(R.drawable.sync_orange_dot);
            } else if (syncStatus.equals("NOT_SYNCED")) {
                syncStatusButton.setImageResource(R.drawable.sync_red_dot);
            } else if (syncStatus.equals("CONFLICT")) {
                syncStatusButton.setImageResource(R.drawable.sync_red_dot);
            }
        } else if (contact != null && contact.getContactId() != null) {
            try {
                contact = BcbDAO.getInstance(getApplicationContext()).getContactById(contact.getContactId());
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
                contact = (ContactWrapper) getArguments().getSerializable(CONTACT);
            }
        }
        // All overflow items share onClick. Which of them stay visible is decided after the front
        // face loads, in setupActionsInOverflowMenu.
        View editProfile = findViewById(R.id.overflow_edit_profile);
        editProfile.setOnClickListener(this);
        View exportContact = findViewById(R.id.overflow_export_contact);
        exportContact.setOnClickListener(this);
        View editContact = findViewById(R.id.overflow_edit_card);
        editContact.setOnClickListener(this);
        View removeContact = findViewById(R.id.overflow_delete_card);
        removeContact.setOnClickListener(this);
        View exportJpg = findViewById(R.id.overflow_export_jpeg);
        exportJpg.setOnClickListener(this);
        View makeInteractive = findViewById(R.id.overflow_make_interactive);
        makeInteractive.setOnClickListener(this);
        View saveOnNfcTag = findViewById(R.id.overflow_save_on_nfc_tag);
        saveOnNfcTag.setOnClickListener(this);
        // Both icon animations target the menu icon views, which exist once ButterKnife has bound
        // the menus in onCreateView.
        createCustomMenuIconAnimation();
        createCustomOcrMenuIconAnimation();
    }

    /**
     * Registers the archive copy for Beam pushes only when the device has the NFC feature, runs
     * API 17 or later, and returns a default adapter. prepareFileUri can return null, for example
     * when the contact has no archive.
     */
    private void checkBeamAvailability() {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            Logger.w("--- NFC unavailable");
        } else if (Build.VERSION.SDK_INT < 17) {
            Logger.w("--- Android Beam (TM) unavailable");
        } else {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getActivity());
            if (nfc != null) {
                // Android Beam file transfer is available, continue
                Logger.i("--- NFC and Android Beam (TM) available. Setting Beam Push URI callback");
                nfc.setBeamPushUris(prepareFileUri(), getActivity());
            }
        }
    }

    /**
     * Binds to the sync service for subscribers or when no user is logged in; bound keeps
     * bindService's result for onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (PropertiesManager.isSubscriptionActive(getApplicationContext()) || !PropertiesManager.isLoggedIn(getApplicationContext())) {
            Intent serviceIntent = SyncBusinessCardsIntentService.prepareIntentForSyncProcess(getApplicationContext());
            bound = getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    public void onStop() {
        // Unbinds whenever onStart's bind succeeded, whether or not the service is connected now.
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
        // Dismissal allows state loss because onStop can run after the instance state has been
        // saved.
        ActivityHelper.dismissAllowingStateLossFragmentDialog(progressDialogFragment);
        super.onStop();
    }

    /**
     * Runs for each face as it reports its first measure, with that face's type. Without a contact
     * the face turns transparent, and only the front then handles a QR message or attachment bytes
     * from the arguments. With a contact every face unzips the archive, reads the version and
     * loads the layout, so the unzip and the load happen once per face.
     */
    @Override
    public void onFirstMeasureFinished(int measuredWidth, int measuredHeight, CardFrameLayout.CardFrameType type) {
        if (type == CardFrameLayout.CardFrameType.FRONT) {
            if (contact == null) {
                cardFrameFrontLayout.setBackgroundColor(Color.TRANSPARENT);
                checkAndHandleQrCodeMessage();
                checkAndHandleAttachmentByteArray();
                return;
            }
        } else if (type == CardFrameLayout.CardFrameType.BACK) {
            if (contact == null) {
                cardFrameBackLayout.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
        }
        // cardVer has to be set before loadCard because restoreCardLayout receives it; on
        // IOException it keeps its previous value.
        String archiveUrl = contact.getArchiveUrl();
        File zipFile = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
        try {
            cardVer = returnCardVersion(zipFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadCard(zipFile, getActivity(), null, contact, false, type);

    }

    /**
     * Unzips the archive next to itself and reads "version" from properties_json.txt, trying
     * readCardProperties up to three times while it returns null. The result is 4 when unzipping
     * fails or the file, the properties or the key are missing. A stored value "5" yields 5.
     */
    public int returnCardVersion(File zipFile) throws IOException {
        int verSer = 4;
        File unzipDirectory = zipFile.getParentFile();
        try {
            FileManager.unzip(zipFile, unzipDirectory);
            File propertiesJsonFile = new File(unzipDirectory, "properties_json.txt");
            if (propertiesJsonFile.exists()) {
                HashMap<String, String> properties = LoadCardTask.readCardProperties(propertiesJsonFile);
                if (properties == null) {
                    properties = LoadCardTask.readCardProperties(propertiesJsonFile);
                    if (properties == null) {
                        properties = LoadCardTask.readCardProperties(propertiesJsonFile);
                    }
                }
                if (properties != null) {
                    String version = properties.get("version");
                    Logger.w("Card properties ::: " + properties);

                    if (version != null) {
                        verSer = Integer.valueOf(version);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return verSer;

    }

    /**
     * Acts only when a QR message argument exists, and then both branches finish the host
     * activity; a web URL containing ".bc" first starts a new details screen for that link.
     */
    protected void checkAndHandleQrCodeMessage() {
        if (getArguments().containsKey(QR_CODE_MESSAGE)) {
            String qrCodeMessage = getArguments().getString(QR_CODE_MESSAGE);
            Logger.d("QR=" + qrCodeMessage);
            if (isUrlToBcFile(qrCodeMessage)) {
                startActivity(CardDetailsActivity.prepareIntentWithBcUrl(getApplicationContext(), qrCodeMessage, false, null, CardDetailsSource.Value.CARD_RECEIVED_FROM_LINK));
                getActivity().finish();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * The text as a whole must match the WEB_URL pattern, while ".bc" may appear anywhere in it,
     * so a URL ending in card.bc matches, and so does one with .bc earlier in it.
     */
    private static boolean isUrlToBcFile(String url) {
        return Patterns.WEB_URL.matcher(url).matches() && url.contains(".bc");
    }

    private static boolean isUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Shows the activity indicator and passes the attachment bytes to onByteArrayReceived, which
     * applies the free-version contact limit before converting them.
     */
    protected void checkAndHandleAttachmentByteArray() {
        if (getArguments().containsKey(ATTACHMENT_BYTE_ARRAY)) {
            ActivityHelper.showActivityIndicator(getActivity());
            byte[] attachmentByteArray = getArguments().getByteArray(ATTACHMENT_BYTE_ARRAY);
            onByteArrayReceived(attachmentByteArray);
        }
    }

    /**
     * Loads the layout from the zip in the background and applies it to the face named by type.
     * The callbacks use the contact passed to this method, not the task's own c argument. Only the
     * front load hides the activity indicator, sets up the overflow menu and may ask for a sync
     * account or a conflict choice.
     */
    public void loadCard(File zip, Activity activity, OnWysiwygTouchListener listener, ContactWrapper contact, boolean editMode, CardFrameLayout.CardFrameType type) {
        ActivityHelper.showActivityIndicator(activity);

        new LoadCardTask(activity.getApplicationContext(), false) {
            @Override
            public void onTaskStarted() {
            }

            @Override
            public void onSuccess(CardLayout result, ContactWrapper c, boolean hasToUpdate) {
                // Stored in the static field before the version check, so even a card that needs a
                // newer app replaces the shared layout.
                cardLayout = result;
                if (hasToUpdate) {
                    ActivityHelper.hideActivityIndicator();
                    ActivityHelper.showFragmentDialog(UpdateAppDialog.newInstance(), getChildFragmentManager());
                } else {
                    if (type == CardFrameLayout.CardFrameType.FRONT) {
                        cardFrameFrontLayout.restoreCardLayout(result, activity, zip.getParent(), listener, editMode, contact, cardVer);
                        cardFrameFrontLayout.setBorderVisibility(false);
                        setupChildrenInCardFrameLayout(cardFrameFrontLayout, type);
                        setupActionsInOverflowMenu();
                        ActivityHelper.hideActivityIndicator();
                        // The account prompt appears only when the
                        // ASK_ABOUT_ACCOUNT_IF_NOT_SPECIFIED argument is false or absent, the card
                        // has no account, the always-ask setting is on and a subscription is
                        // active.
                        boolean askAboutAccountIfNotSpecified = getArguments().getBoolean(ASK_ABOUT_ACCOUNT_IF_NOT_SPECIFIED, false);
                        boolean alwaysAskAboutSyncAccount = PropertiesManager.getAlwaysAskAboutSyncAccount(getApplicationContext());
                        boolean subscriptionActive = PropertiesManager.isSubscriptionActive(getApplicationContext());
                        if (!askAboutAccountIfNotSpecified && contact.getAccountId() == null && alwaysAskAboutSyncAccount && subscriptionActive) {
                            showSyncStatusDialogFragment();
                        }

                        // Sync conflict
                        if (contact != null && contact.getSyncStatus().equals("CONFLICT")) {
                            showConflictDialog();
                        }

                    } else {
                        // The back face only gets its layout and child listeners; its load leaves
                        // the indicator and the dialogs alone.
                        if (type == CardFrameLayout.CardFrameType.BACK) {
                            cardFrameBackLayout.restoreCardLayout(result, activity, zip.getParent(), listener, editMode, contact, cardVer);
                            cardFrameBackLayout.setBorderVisibility(false);
                            setupChildrenInCardFrameLayout(cardFrameBackLayout, type);
                        }
                    }
                }
            }

            // Every load failure ends in an error dialog whose dismissal finishes the activity
            // passed to loadCard; an exception from finish is only logged.
            @Override
            public void onFail(CardLayout result, ContactWrapper contact) {
                ActivityHelper.hideActivityIndicator();
                ActivityHelper.showSimpleDialog(activity, R.string.alert_title_error, R.string.error_occurred_while_opening_card, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            activity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // A version problem shows UpdateAppDialog; any other exception goes to onFail with
            // null arguments.
            @Override
            public void onException(Exception e, boolean hasToUpdate) {
                if (hasToUpdate) {
                    ActivityHelper.hideActivityIndicator();
                    ActivityHelper.showFragmentDialog(UpdateAppDialog.newInstance(), getChildFragmentManager());
                } else {
                    onFail(null, null);
                }
            }

        }.execute(zip);
    }

    /**
     * Offers three choices for a CONFLICT card: cancel leaves it as it is, download replaces it
     * with the card from its bc URL, and override uploads the local card.
     */
    private void showConflictDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.bcb_cloud_conflict_detected);
        builder.setTitle(R.string.alert_title_info);
        builder.setNegativeButton(R.string.alert_button_cancel, null);
        builder.setNeutralButton(R.string.bcb_cloud_conflict_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resolveConflictByDownload(getActivity(), contact);
            }
        });
        builder.setPositiveButton(R.string.bcb_cloud_conflict_override, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resolveConflictByUpload();
            }
        });
        ActivityHelper.showDialog(getActivity(), builder.create());
    }

    /**
     * Marks the card NOT_SYNCED and saves it before uploading, so a failed upload leaves it stored
     * as unsynced. On success the response's update date is copied, the card is marked SYNCED and
     * saved again, and the dot turns green only while the fragment is still added.
     */
    private void resolveConflictByUpload() {
        contact.setSyncStatus("NOT_SYNCED");
        try {
            BcbDAO.getInstance(getActivity().getApplicationContext()).insertOrReplaceContact(contact);
        } catch (SQLiteCheckedException e1) {
            e1.printStackTrace();
        }
        UploadBusinessCardTaskAbstract uploadBusinessCardTaskAbstract = new UploadBusinessCardTaskAbstract(getActivity(), contact, contact.getAccountId()) {

            @Override
            public void onTaskStarted() {
                super.onTaskStarted();
                ActivityHelper.showActivityIndicator(getActivity(), R.string.cloud_uploading);
            }

            @Override
            public void onSuccess(UploadBusinessCardResponse uploadBusinessCardResponse) {
                CardDetailsFragment.this.contact.setUpdateDate(uploadBusinessCardResponse.getUpdateDate());
                CardDetailsFragment.this.contact.setSyncStatus("SYNCED");
                try {
                    BcbDAO.getInstance(getApplicationContext()).insertOrReplaceContact(CardDetailsFragment.this.contact);
                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                }
                if (CardDetailsFragment.this.isAdded()) {
                    syncStatusButton.setImageResource(R.drawable.sync_green_dot);
                }
            }

            @Override
            public void onTaskFinished(UploadBusinessCardResponse uploadBusinessCardResponse) {
                super.onTaskFinished(uploadBusinessCardResponse);
                ActivityHelper.hideActivityIndicator();
            }
        };
        uploadBusinessCardTaskAbstract.execute();
    }

    /**
     * Saves the card as NOT_SYNCED, then opens a details screen for its bc URL with the third
     * argument true and the card id, and finishes the given activity. A database error stops
     * before anything is opened.
     */
    private static void resolveConflictByDownload(Activity activity, ContactWrapper contact) {
        contact.setSyncStatus("NOT_SYNCED");
        try {
            Context context = activity.getApplicationContext();
            BcbDAO.getInstance(context).insertOrReplaceContact(contact);
            String bcUrl = contact.getBcUrl(context);
            activity.startActivity(CardDetailsActivity.prepareIntentWithBcUrl(context, bcUrl, true, contact.getCardId(), CardDetailsSource.Value.CARD_RECEIVED_FROM_LINK));
            activity.finish();
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Service-wide start and end, as well as remote card progress, change nothing on this screen;
     * only the two local card callbacks update the dot.
     */
    @Override
    public void onSyncServiceStartAsync() {

    }

    @Override
    public void onRemoteAddedOrUpdatedBusinessCardSyncStartAsync(int syncedCount, int totalCount, BusinessCardWrapper card) {

    }

    @Override
    public void onRemoteAddedOrUpdatedBusinessCardSyncEndAsync(int syncedCount, int totalCount, BusinessCardWrapper lastSyncedContact) {

    }

    /**
     * Posts to the UI thread before touching the view; the dot turns orange only when the syncing
     * card has the same card id as the one shown.
     */
    @Override
    public void onLocalBusinessCardSyncStartAsync(int syncedCount, int totalCount, final ContactWrapper syncingContact) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contact != null && contact.getCardId().equals(syncingContact.getCardId())) {
                    syncStatusButton.setImageResource(R.drawable.sync_orange_dot);
                }
            }
        });
    }

    /**
     * The parameter shadows the field, hence the explicit CardDetailsFragment.this.contact; a
     * matching card id turns the dot green.
     */
    @Override
    public void onLocalBusinessCardSyncEndAsync(int syncedCount, int totalCount, final ContactWrapper contact) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CardDetailsFragment.this.contact != null && CardDetailsFragment.this.contact.getCardId().equals(contact.getCardId())) {
                    syncStatusButton.setImageResource(R.drawable.sync_green_dot);
                }
            }
        });
    }

    @Override
    public void onSyncServiceEndAsync() {

    }

    /**
     * Applies the account chosen in the sync account dialog. A card that gains its first account
     * turns on the perform-sync flag. A card with a cloud id is moved on the server and saved
     * locally once that succeeds. Otherwise, meaning no cloud id or no usable account, a logged-in
     * user's card is marked as having local changes and saved.
     */
    @Override

    public void onAccountSelect(AccountWrapper account) {

        if (contact != null) {
            if (contact.getAccountId() == null && account != null && account.getAccountId() != null) {
                PropertiesManager.setPerformSync(getApplicationContext(), true);
            }
            if (account != null && account.getAccountId() != null) {
                contact.setAccountId(account.getAccountId());
            }
            // The account id is already set on the in-memory contact, so if the remote change
            // fails the screen's copy holds the new id while nothing has been saved.
            if (contact.getCloudId() != null && (account != null && account.getAccountId() != null)) {
                Parameter parameter = new ChangeBusinessCardAccountParameter(account.getAccountId(), contact.getCloudId());

                ChangeBusinessCardAccountTaskAbstract businessCardAccountTaskAbstract = new ChangeBusinessCardAccountTaskAbstract(getActivity()) {

                    @Override
                    public void onTaskStarted() {
                        ActivityHelper.showActivityIndicator(getActivity());
                    }

                    @Override
                    public void onSuccess(Response response) {
                        try {
                            PropertiesManager.setRefreshContactsList(getApplicationContext(), true);
                            BcbDAO.getInstance(getApplicationContext()).insertOrReplaceContact(CardDetailsFragment.this.contact);
                        } catch (SQLiteCheckedException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTaskFinished(Response response) {
                        super.onTaskFinished(response);
                        ActivityHelper.hideActivityIndicator();
                    }
                };

                businessCardAccountTaskAbstract.execute(parameter);
            } else {
                if (PropertiesManager.isLoggedIn(getApplicationContext())) {
                    try {
                        contact.setLocalChanges(true);
                        BcbDAO.getInstance(getApplicationContext()).insertOrReplaceContact(contact);
                    } catch (SQLiteCheckedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


    }

    /**
     * Each choice sends an analytics channel event except the beacon and messaging-app ones. NFC
     * checks availability, then Bluetooth, then whether NFC is enabled, and only the last case
     * shows the send help; its event is sent whichever check stopped it.
     */
    @Override
    public void onShareSelect(ShareType type) {
        switch (type) {
            case SEND_NFC:
                if (!BTNFCUtils.isNfcAvailable(getApplicationContext())) {
                    ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_info, R.string.nfc_not_available);
                } else if (!BTNFCUtils.isBluetoothEnabled()) {
                    BTNFCUtils.showEnableBluetoothDialog(getActivity());
                } else if (!BTNFCUtils.isNfcEnabled(getApplicationContext())) {
                    BTNFCUtils.showEnableNfcDialog(getActivity());
                } else {
                    ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_info, R.string.send_by_nfc_help_message);
                    ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
                }
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.NFC);
                break;
            case SEND_BT:
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.BLUETOOTH);
                sendBluetooth();
                break;
            case SAVE_B:
                if (BTNFCUtils.isBluetoothEnabled()) {
                    showSaveOnBeaconDialog();
                } else {
                    BTNFCUtils.showEnableBluetoothDialog(getActivity());
                }
                break;
            case GENERATE_QR:
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.GENERATE_QR_CODE);
                showQrCodeWithLink();
                break;
            case SCAN_QR:
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.SCAN_QR_CODE);
                if (BTNFCUtils.isBluetoothEnabled()) {
                    QrCodeScannerActivity.startQrCodeScannerOrShowNoCameraDialog(getActivity(), SCAN_QR_REQUEST_CODE);
                } else {
                    BTNFCUtils.showEnableBluetoothDialog(getActivity());
                }
                break;
            case SEND_SMS:
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.SMS);
                sendBySms();
                break;
            case SEND_MAIL:
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.EMAIL);
                sendByEmail();
                break;
            case SEND_MAIL_MULTI:
                FlurrySendEventHelper.sendCardDetailsShareCardClick(ChannelTypeParam.Value.EMAIL_MULTIPLE);
                sendByEmailToMultiple();
                break;
            case SHARE_WHATSAPP:
                sendByWhatsApp();
                break;
        }
    }

    /**
     * Copies the archive to the app's external files directory under a readable name and returns
     * its file URI in a one-element array, or null without a contact or archive name. Name N with
     * company C gives "N, C.zip". An empty name with a blank company gives "BCB Card.zip", but an
     * empty name with company C gives ", C.zip".
     */
    private Uri[] prepareFileUri() {
        Uri[] uris = null;
        Logger.d( "--- PREPARE BUSINESS CARD FILE URI");
        if (contact != null) {
            if (contact != null && contact.getArchiveUrl() != null) {
                String archiveUrl = contact.getArchiveUrl();
                File srcPath = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
                String filename = contact.getUserNameAndSurname();
                if (contact.getCompanyName() != null && !contact.getCompanyName().trim().equals("")) {
                    filename += ", " + contact.getCompanyName();
                }
                if (filename.isEmpty()) {
                    filename = EMPTY_ATTACHMENT_DEFAULT_NAME;
                }
                filename += ".zip";
                File extDir = getApplicationContext().getExternalFilesDir(null);
                File requestFile = new File(extDir, filename);

                String dstPath = requestFile.getAbsolutePath();
                Logger.i("copy from " + srcPath.getAbsolutePath() + " to" + dstPath);
                if (FileManager.copyFile(srcPath.getAbsolutePath(), dstPath)) {
                    Logger.i("success");
                }
                // The second argument false makes the copy readable by every user, not only the
                // owner.
                requestFile.setReadable(true, false);

                Uri fileUri = Uri.fromFile(requestFile);
                if (fileUri != null) {
                    Logger.i("--- SUCCESS: " + fileUri.getPath());
                    uris = new Uri[]{fileUri};
                } else {
                    Logger.e("--- FAILURE:");
                }
            }

        }
        return uris;
    }


    @Override
    public void onCardLayoutSaved(File zipFile) {

    }

    /**
     * Makes every text and image child of a face read-only but tappable. Text fields lose cursor,
     * key listener, focus and input type, and get a click listener and highlight background only
     * when their field type maps to an action. Every child gets its face's swipe listener.
     */
    protected void setupChildrenInCardFrameLayout(CardFrameLayout cardFrameLayout, CardFrameLayout.CardFrameType type) {
        for (int i = 0; i < cardFrameLayout.getChildCount(); i++) {
            View view = cardFrameLayout.getChildAt(i);
            if (view instanceof RichEditText) {
                RichEditText ret = (RichEditText) view;
                ret.setCursorVisible(false);
                ret.setKeyListener(null);
                ret.setMovementMethod(null);
                ret.setFocusable(false);
                ret.setFocusableInTouchMode(false);
                ret.setInputType(InputType.TYPE_NULL);
                ret.setGravity(Gravity.CENTER);
                ret.setClickable(true);
                View.OnClickListener listenerForText = getListenerForView(ret.getText().toString(), ret.getFieldType());
                if (listenerForText != null) {
                    ret.setOnClickListener(listenerForText);
                    // OCR text gets ocr_text_background; other actionable text and images get the
                    // list selector.
                    ret.setBackgroundResource(ret.isOcr() ? R.drawable.ocr_text_background : R.drawable.list_selector_holo_light);
                }
                ret.setOnTouchListener(type == CardFrameLayout.CardFrameType.FRONT ? cardFrameFrontTouchListener : cardFrameBackTouchListener);
                // OCR text keeps its own padding, while other text and every image get 10 px on
                // each side.
                if (!ret.isOcr()) {
                    ret.setPadding(10, 10, 10, 10);
                }
            }
            if (view instanceof RichImageView) {
                RichImageView riv = (RichImageView) view;
                View.OnClickListener listenerForImage = getListenerForView(riv.getUrl(), riv.getFieldType());
                if (listenerForImage != null) {
                    riv.setOnClickListener(listenerForImage);
                    riv.setBackgroundResource(R.drawable.list_selector_holo_light);
                }
                riv.setOnTouchListener(type == CardFrameLayout.CardFrameType.FRONT ? cardFrameFrontTouchListener : cardFrameBackTouchListener);
                riv.setPadding(10, 10, 10, 10);
            }
        }
    }

    /**
     * Decides from the loaded layout whether the card counts as OCR or empty. For such cards the
     * OCR action menu is filled and the overflow items are hidden by one set of rules; designed
     * cards follow another set, and scanned cards and cards without a cloud id hide more on top.
     */
    protected void setupActionsInOverflowMenu() {
        List<Draggable> draggables = cardLayout.getDraggable();
        List<Draggable> draggablesBack = cardLayout.getDraggableBack();

        // A card without any draggables on either side is treated like an OCR card
        if ((draggables == null || draggables.isEmpty()) && (draggablesBack == null || draggablesBack.isEmpty())) {
            hasAnyOcrElementOrEmptyDragables = true;
        } else { // Look for OCR text elements on the front, then on the back
            if (draggables != null) {
                // The flag takes each Text element's isOcr value in turn, and the loop stops at
                // the first true one.
                for (Draggable draggable : draggables) {
                    if (draggable instanceof Text) {
                        hasAnyOcrElementOrEmptyDragables = ((Text) draggable).isOcr();
                        if (hasAnyOcrElementOrEmptyDragables) {
                            break;
                        }
                    }
                }
                if (!hasAnyOcrElementOrEmptyDragables) {
                    if (draggablesBack != null) {
                        for (Draggable draggable : draggablesBack) {
                            if (draggable instanceof Text) {
                                hasAnyOcrElementOrEmptyDragables = ((Text) draggable).isOcr();
                                if (hasAnyOcrElementOrEmptyDragables) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each OCR action gets a mini button labelled with the field label and value on two lines,
        // wired to the same listener a card field of that type would get.
        if (hasAnyOcrElementOrEmptyDragables) {
            List<OCRCardDetailsActionsProvider.Action> actions = OCRCardDetailsActionsProvider.getActionsForContact(contact,getApplicationContext());

            // The OCR button is shown only when there is at least one action; from then on the
            // main menu also hides it while open.
            if (!actions.isEmpty()) {
                ocrFloatingMenu.showMenuButton(false);
                floatingMenu.setOnMenuToggleListener(new GradientFloatingActionMenu.OnMenuToggleListener() {
                    @Override
                    public void onMenuToggle(boolean opened) {
                        if(opened) {
                            ocrFloatingMenu.hideMenuButton(true);
                        } else {
                            ocrFloatingMenu.showMenuButton(true);
                        }
                    }
                });
            }

            for (OCRCardDetailsActionsProvider.Action action : actions) {
                GradientFloatingActionButton ocrFab = new GradientFloatingActionButton(getActivity());
                ocrFab.setButtonSize(1); // mini button
                String labelText = getString(action.getTextLabelResId());
                String value = action.getValue();
                String s = String.format("%s\n%s", labelText, value);
                ocrFab.setLabelText(s);
                ocrFab.setImageResource(action.getFieldType().getWhiteImageRes());
                ocrFloatingMenu.addMenuButton(ocrFab);
                ocrFab.setOnClickListener(getListenerForView(action.getValue(), action.getFieldType()));
            }


            if (contact.isOwner()) {
                findViewById(R.id.overflow_export_contact).setVisibility(View.GONE);
            }
        }

        // For designed cards visibility depends on ownership: a foreign card hides edit profile,
        // edit card and make interactive, and an own card hides export contact, edit profile and
        // make interactive.
        if (!hasAnyOcrElementOrEmptyDragables) {
            if (!contact.isOwner()) {
                findViewById(R.id.overflow_edit_profile).setVisibility(View.GONE);
                findViewById(R.id.overflow_edit_card).setVisibility(View.GONE);
                findViewById(R.id.overflow_make_interactive).setVisibility(View.GONE);
            } else {
                findViewById(R.id.overflow_export_contact).setVisibility(View.GONE);
                findViewById(R.id.overflow_edit_profile).setVisibility(View.GONE);
                findViewById(R.id.overflow_make_interactive).setVisibility(View.GONE);
            }
        }
        // Scanned cards never offer export or edit card, and OCR scans also hide make interactive;
        // these rules add to the ones above.
        if (contact.isScanned()) {
            findViewById(R.id.overflow_export_contact).setVisibility(View.GONE);
            findViewById(R.id.overflow_edit_card).setVisibility(View.GONE);
            if (contact.isOcr()) {
                findViewById(R.id.overflow_make_interactive).setVisibility(View.GONE);
            }
        }

        // The tag item writes the card's bc URL and is hidden for any card without a cloud id.
        if (contact.getCloudId() == null) {
            findViewById(R.id.overflow_save_on_nfc_tag).setVisibility(View.GONE);
        }
    }

    /**
     * Maps a field type to its tap action. Phone types view a tel: URI, email types start a send,
     * website, social and logo images open a URL, IMAGE_SKYPE starts a call, and
     * IMAGE_PLACE_ON_MAP searches the company address. Any other type returns null, and callers
     * then add neither a listener nor a highlight.
     */
    private View.OnClickListener getListenerForView(String text, WysiwygFieldType wysiwygFieldType) {
        View.OnClickListener listener = null;
        switch (wysiwygFieldType) {
            case TEXT_COMPANY_PHONE_LANDLINE:
            case TEXT_COMPANY_PHONE_MOBILE:
            case TEXT_PHONE:
            case TEXT_USER_PHONE_LANDLINE:
            case TEXT_USER_PHONE_MOBILE: {
                listener = new OnPhoneClickListener(text);
                break;
            }
            case TEXT_COMPANY_EMAIL:
            case TEXT_USER_EMAIL: {
                listener = new OnEmailClickListener(text);
                break;
            }
            case TEXT_WEBSITE:
            case TEXT_COMPANY_WEBSITE: {
                listener = new OnWebsiteClickListener(text);
                break;
            }
            case IMAGE_FACEBOOK:
            case IMAGE_TWITTER:
            case IMAGE_YOUTUBE:
            case IMAGE_GOOGLE_PLUS:
            case IMAGE_LINKED_IN:
            case IMAGE_COMPANY_LOGO: {
                listener = new OnWebsiteClickListener(text);
                break;
            }
            case IMAGE_SKYPE: {
                listener = new OnSkypeClickListener(text);
                break;
            }
            case IMAGE_PLACE_ON_MAP: {
                listener = new OnPlaceOnMapClickListener(contact);
                break;
            }
            default: {
                break;
            }
        }

        return listener;
    }

    /**
     * Removes any progress UI first, then applies the free-version limit. When the app is not
     * paid, no company card has been received and 30 or more contacts exist, a purchase dialog
     * replaces the import; with 29 contacts the bytes go on to handleReceivedByteArray. A database
     * error shows the SQLite error dialog.
     */
    public void onByteArrayReceived(byte[] byteArray) {
        ActivityHelper.dismissFragmentDialog(progressDialogFragment);
        ActivityHelper.hideActivityIndicator();
        try {
            Context context = getApplicationContext();
            Integer contactsCount = BcbDAO.getInstance(context).getContactsCount(false);
            if (!PaymentHelper.isPaidVersion(context) && !PaymentHelper.hasCompanyCardReceived(context) && contactsCount >= 30) {
                PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_max_contacts_message, true, getChildFragmentManager());
            } else {
                handleReceivedByteArray(byteArray);
            }
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            BcbDAO.showSQLiteErrorDialog(getActivity());
        }

    }

    /**
     * Non-empty bytes go to the converter task, created with the application context. Null or
     * empty bytes restart the host activity with its own intent, its action cleared, CLEAR_TOP set
     * and no transition animation.
     */
    protected void handleReceivedByteArray(byte[] byteArray) {
        if (byteArray != null && byteArray.length > 0) {
            new CardByteArrayToFileConverterTask(BcbApplication.getApplication()).execute(byteArray);
        } else if (getActivity() != null && getActivity().getIntent() != null) {
            Intent i = getActivity().getIntent();
            i.setAction(null);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Dispatches by view id to back, the sync account dialog or an overflow action. Edit profile
     * passes the static cardLayout, so the editor gets the layout loaded last.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back && getActivity() != null) {
            getActivity().onBackPressed();
        }

        if (v.getId() == R.id.sync_status_button) {
            showSyncStatusDialogFragment();
        }



        if (v.getId() == R.id.overflow_edit_profile) {
            startActivity(CardScanContactEditorActivity.prepareIntent(contact.getContactId(), cardLayout, getApplicationContext()));
        }
        if (v.getId() == R.id.overflow_export_contact) {
            exportContact();
        }
        if (v.getId() == R.id.overflow_export_jpeg) {
            exportContactToJpeg();
        }
        if (v.getId() == R.id.overflow_edit_card) {
            onEditCardOptionSelected();
        }

        if (v.getId() == R.id.overflow_delete_card) {
            onDeleteCardOptionSelected();
        }

        if (v.getId() == R.id.overflow_make_interactive) {
            ActivityHelper.showDialog(getActivity(), createWebOcrDialog());
        }

        // The tag writer receives the card's bc URL, not the archive.
        if (v.getId() == R.id.overflow_save_on_nfc_tag) {
            String bcUrl = contact.getBcUrl(getActivity());
            startActivity(WriteNfcTagCustomLinkActivity.prepareIntent(bcUrl, getActivity()));
        }
    }

    private void onEditCardOptionSelected() {
        if (canEditCard(contact)) {
            startActivity(WysiwygActivity.prepareIntent(contact, getApplicationContext(), true));
        } else {
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_info, R.string.bcb_cloud_no_permission_to_edit);
        }
    }

    private void onDeleteCardOptionSelected() {
        if (canDeleteCard(contact)) {
            ActivityHelper.showDialog(getActivity(), createDeleteCardConfirmationDialog(contact));
        } else {
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_info, R.string.bcb_cloud_no_permission_to_delete);
        }
    }

    /**
     * A card with no account id, or whose account is not found, counts as editable; otherwise
     * isCanEdit decides. canDeleteCard applies the same rule with isCanDelete.
     */
    private boolean canEditCard(ContactWrapper contact) {
        AccountWrapper cardAccount = getAccountForCard(contact);
        return cardAccount == null || cardAccount.isCanEdit();
    }

    private boolean canDeleteCard(ContactWrapper contact) {
        AccountWrapper cardAccount = getAccountForCard(contact);
        return cardAccount == null || cardAccount.isCanDelete();
    }

    /**
     * Looks the account up in AccountsSingleton only when the card has an account id, and returns
     * null otherwise.
     */
    private AccountWrapper getAccountForCard(ContactWrapper contact) {
        AccountWrapper account = null;
        if (contact.getAccountId() != null) {
            account = AccountsSingleton.INSTANCE.getAccountById(contact.getAccountId(), getApplicationContext());
        }
        return account;
    }

    /**
     * Confirming turns on the perform-sync flag, deletes the contact, reports the deletion,
     * refreshes every card widget, starts the sync service and finishes the activity, in that
     * order. Any exception on the way, not only a database one, shows the SQLite error dialog and
     * leaves the activity open.
     */
    private AlertDialog createDeleteCardConfirmationDialog(final ContactWrapper contact) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.confirm_operation);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton(R.string.alert_button_no, null);
        dialogBuilder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    PropertiesManager.setPerformSync(getApplicationContext(), true);
                    BcbDAO.getInstance(getApplicationContext()).deleteContact(contact);
                    FlurrySendEventHelper.sendCardDetailsDeleteCard(contact);
                    CardWidgetProvider.updateAllCardWidgets(getApplicationContext());
                    getActivity().startService(SyncBusinessCardsIntentService.prepareIntentForSyncProcess(getApplicationContext()));
                    dialog.dismiss();
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    BcbDAO.showSQLiteErrorDialog(getActivity());
                }

            }
        });
        dialogBuilder.setMessage(R.string.confirmCardDeleteMessage);
        return dialogBuilder.create();
    }

    /**
     * The create-account button and the second message variant appear only when no user is logged
     * in.
     */
    private AlertDialog createWebOcrDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!PropertiesManager.isLoggedIn(getActivity())) {
            dialogBuilder.setNeutralButton(R.string.bcb_cloud_create_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(CreateAccountActivity.prepareIntent(getActivity(), false));
                }
            });
        }
        dialogBuilder.setMessage(PropertiesManager.isLoggedIn(getActivity()) ? R.string.dialog_ocr_info : R.string.dialog_ocr_info_2);
        return dialogBuilder.create();
    }

    /**
     * Saves a screenshot of the visible face under the ValdaLia directory. Spaces in the name
     * become underscores and the current milliseconds are appended, so name "N M" gives
     * N_M_<millis>_FRONT.jpg. Only IOException is caught, and the info dialog names the file
     * without the face suffix.
     */
    private void exportContactToJpeg() {
        try {
            String filename = contact.getUserNameAndSurname().replace(" ", "_") + "_" + System.currentTimeMillis();
            String directory = "ValdaLia";
            if (cardFrameFrontLayout.getVisibility() == View.VISIBLE) {
                cardFrameFrontLayout.saveViewScreenShotExternally(directory, filename + "_FRONT.jpg");
            } else {
                cardFrameBackLayout.saveViewScreenShotExternally(directory, filename + "_BACK.jpg");
            }

            ActivityHelper.showSimpleDialog(getActivity(), getActivity().getString(R.string.alert_title_info), getActivity().getResources().getString(R.string.export_to_jpg_info, filename));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the beacon saver dialog and tags the share.
     */
    private void showSaveOnBeaconDialog() {
        ActivityHelper.showFragmentDialog(BeaconSaverDialogFragment.newInstance(1, 10), getChildFragmentManager());
        ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
    }

    /**
     * Builds an insert intent for the system contacts app from the card. The user image comes from
     * the first IMAGE_USER_IMAGE child on the front, or else on the back, and becomes a PNG photo
     * row; each non-null phone, fax, email and website field becomes a typed data row.
     */
    private void exportContact() {
        Bitmap userImageBitmap = null;
        for (int i = 0; i < cardFrameFrontLayout.getChildCount(); i++) {
            View child = cardFrameFrontLayout.getChildAt(i);
            if (child instanceof RichImageView) {
                RichImageView image = (RichImageView) child;
                if (image.getFieldType() != null && image.getFieldType() == WysiwygFieldType.IMAGE_USER_IMAGE) {
                    // The drawable is cast to BitmapDrawable, so this view has to hold a bitmap
                    // drawable at this point.
                    userImageBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    break;
                }
            }
        }
        if (userImageBitmap == null) {
            for (int i = 0; i < cardFrameBackLayout.getChildCount(); i++) {
                View child = cardFrameBackLayout.getChildAt(i);
                if (child instanceof RichImageView) {
                    RichImageView image = (RichImageView) child;
                    if (image.getFieldType() != null && image.getFieldType() == WysiwygFieldType.IMAGE_USER_IMAGE) {
                        userImageBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                        break;
                    }
                }
            }
        }

        ArrayList<ContentValues> data = new ArrayList<>();

        if (userImageBitmap != null) {
            ContentValues photoRow = new ContentValues();
            photoRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            photoRow.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(userImageBitmap));
            data.add(photoRow);
        }

        if (contact.getUserPhoneLandline() != null) {
            ContentValues userLandlinePhoneRow = new ContentValues();
            userLandlinePhoneRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            userLandlinePhoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getUserPhoneLandline());
            userLandlinePhoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            data.add(userLandlinePhoneRow);
        }
        if (contact.getUserPhoneMobile() != null) {
            ContentValues userMobilePhoneRow = new ContentValues();
            userMobilePhoneRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            userMobilePhoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getUserPhoneMobile());
            userMobilePhoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            data.add(userMobilePhoneRow);
        }

        if (contact.getCompanyFax() != null) {
            ContentValues faxRow = new ContentValues();
            faxRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            faxRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getCompanyFax());
            faxRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
            data.add(faxRow);
        }
        if (contact.getCompanyPhoneLandline() != null) {
            ContentValues stationaryWorkPhoneRow = new ContentValues();
            stationaryWorkPhoneRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            stationaryWorkPhoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getCompanyPhoneLandline());
            stationaryWorkPhoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            data.add(stationaryWorkPhoneRow);
        }

        if (contact.getCompanyPhoneMobile() != null) {
            ContentValues mobileWorkPhoneRow = new ContentValues();
            mobileWorkPhoneRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            mobileWorkPhoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getCompanyPhoneMobile());
            mobileWorkPhoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            data.add(mobileWorkPhoneRow);
        }

        if (contact.getUserEmail() != null) {
            ContentValues emailHomeRow = new ContentValues();
            emailHomeRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            emailHomeRow.put(ContactsContract.CommonDataKinds.Email.DATA, contact.getUserEmail());
            emailHomeRow.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            data.add(emailHomeRow);
        }

        if (contact.getCompanyEmail() != null) {
            ContentValues emailWorkRow = new ContentValues();
            emailWorkRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            emailWorkRow.put(ContactsContract.CommonDataKinds.Email.DATA, contact.getCompanyEmail());
            emailWorkRow.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            data.add(emailWorkRow);
        }

        if (contact.getCompanyWebsite() != null) {
            ContentValues websiteWorkRow = new ContentValues();
            websiteWorkRow.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            websiteWorkRow.put(ContactsContract.CommonDataKinds.Website.URL, contact.getCompanyWebsite());
            websiteWorkRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            data.add(websiteWorkRow);
        }

        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        if (contact.getCompanyName() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getCompanyName());
        }

        if (contact.getUserCorporateTitle() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getUserCorporateTitle());
        }

        // Address parts are joined with single spaces in the order address, postcode, city,
        // country. A missing address leaves a leading space: postcode P and city C give " P C".
        // With every part missing, an empty postal string is still sent.
        StringBuilder addressBuilder = new StringBuilder();
        if (contact.getCompanyAddress() != null) {
            addressBuilder.append(contact.getCompanyAddress());
        }
        if (contact.getCompanyPostcode() != null) {
            addressBuilder.append(" ").append(contact.getCompanyPostcode());
        }
        if (contact.getCompanyCity() != null) {
            addressBuilder.append(" ").append(contact.getCompanyCity());
        }
        if (contact.getCompanyCountry() != null) {
            addressBuilder.append(" ").append(contact.getCompanyCountry());
        }
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, addressBuilder.toString());
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        if (contact.getUserNameAndSurname() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getUserNameAndSurname());
        }

        // Sony contact editors also read the flat insert extras
        if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            if (contact.getCompanyEmail() != null) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getCompanyEmail());
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
            if (contact.getUserEmail() != null) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, contact.getUserEmail());
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            }

            // Only three flat phone slots exist, filled in the order company mobile, user mobile,
            // company landline, user landline, fax. With a company mobile, a user landline and a
            // fax they go to PHONE, SECONDARY_PHONE and TERTIARY_PHONE, and the phonesCount guard
            // drops any fourth number.
            int phonesCount = 0;
            if (contact.getCompanyPhoneMobile() != null && phonesCount < 3) {
                intent.putExtra(selectPhone(phonesCount), contact.getCompanyPhoneMobile());
                intent.putExtra(selectPhoneType(phonesCount), ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                phonesCount++;
            }
            if (contact.getUserPhoneMobile() != null && phonesCount < 3) {
                intent.putExtra(selectPhone(phonesCount), contact.getUserPhoneMobile());
                intent.putExtra(selectPhoneType(phonesCount), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                phonesCount++;
            }
            if (contact.getCompanyPhoneLandline() != null && phonesCount < 3) {
                intent.putExtra(selectPhone(phonesCount), contact.getCompanyPhoneLandline());
                intent.putExtra(selectPhoneType(phonesCount), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                phonesCount++;
            }
            if (contact.getUserPhoneLandline() != null && phonesCount < 3) {
                intent.putExtra(selectPhone(phonesCount), contact.getUserPhoneLandline());
                intent.putExtra(selectPhoneType(phonesCount), ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                phonesCount++;
            }
            if (contact.getCompanyFax() != null && phonesCount < 3) {
                intent.putExtra(selectPhone(phonesCount), contact.getCompanyFax());
                intent.putExtra(selectPhoneType(phonesCount), ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                phonesCount++;
            }
        }
        // Started for a result with CONTACT_SAVE_INTENT_REQUEST, and the export is tagged right
        // after the launch.
        startActivityForResult(intent, CONTACT_SAVE_INTENT_REQUEST);
        ShHelper.Card.TAG_EXPORT_BUSINESS_CARD();
    }

    /**
     * Maps slots 0, 1 and 2 to the primary, secondary and tertiary phone keys; any other slot
     * gives an empty key, which the caller never reaches because it stops at three.
     */
    private String selectPhone(int phoneCount) {
        return phoneCount == 0 ? ContactsContract.Intents.Insert.PHONE : phoneCount == 1 ? ContactsContract.Intents.Insert.SECONDARY_PHONE : phoneCount == 2 ? ContactsContract.Intents.Insert.TERTIARY_PHONE : "";
    }

    /**
     * Same slot mapping as selectPhone, for the matching type keys, so a number and its type
     * always land in the same slot.
     */
    private String selectPhoneType(int phoneCount) {
        return phoneCount == 0 ? ContactsContract.Intents.Insert.PHONE_TYPE : phoneCount == 1 ? ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE : phoneCount == 2 ? ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE : "";
    }

    /**
     * Encodes the bitmap as PNG into memory; PNG is lossless, so the quality value 100 has no
     * effect.
     */
    private byte[] bitmapToByteArray(Bitmap bit) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The account dialog needs the contact's database id, so without a contact or an id nothing is
     * shown.
     */
    private void showSyncStatusDialogFragment() {
        Logger.i("HELLO");
        if (contact != null) {
            Long contactId = contact.getContactId();
            if (contactId != null) {
                SelectCardSyncAccountDialogFragment f = SelectCardSyncAccountDialogFragment.newInstance(contactId, false);
                ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
            }
        }
    }

    /**
     * Paid-only: free users get the purchase dialog. Otherwise a JPEG of the visible face is saved
     * and sent with a text made of the card label, the user's name and the preview link, which is
     * the base URL, the cloud id and ".html".
     */
    private void sendBySms() {
        String path = "";
        String defaultSmsPackageName = "";
        if (!PaymentHelper.isPaidVersion(getActivity())) {
            PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_send_sms_message, false, getChildFragmentManager());
        } else {
            try {
                try {
                    String directory = "ValdaLia";
                    if (cardFrameFrontLayout.getVisibility() == View.VISIBLE) {
                        path = cardFrameFrontLayout.savePictureForMMS(directory, "mms_pic_FRONT.jpg");
                    } else {
                        path = cardFrameBackLayout.savePictureForMMS(directory, "mms_pic_BACK.jpg");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // getDefaultSmsPackage exists from KitKat on; on older systems the name stays
                // empty and no package is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                }
                String text = getString(R.string.business_card_label) + " " + contact.getUserNameAndSurname() + " " + getString(R.string.bcPreviewCardBaseUrl) + contact.getCloudId() + ".html";
                Uri smsUri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SEND, smsUri);
                intent.putExtra("sms_body", text);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                intent.setType("image/jpeg");
                if (!defaultSmsPackageName.isEmpty()) {
                    // Without a default SMS app the user gets to choose
                    intent.setPackage(defaultSmsPackageName);
                }
                ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs the messaging app's package to be installed; if it is missing, a dialog offers to open
     * its store page. Paid users share a JPEG of the visible face with the same text as the SMS.
     */
    private void sendByWhatsApp() {
        boolean whatsappInstalled = appInstalled("com.whatsapp");
        if (whatsappInstalled) {
            if (!PaymentHelper.isPaidVersion(getActivity())) {
                PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_send_whatsapp_message, false, getChildFragmentManager());
            } else {
                try {
                    String path;
                    String directory = "ValdaLia";
                    if (cardFrameFrontLayout.getVisibility() == View.VISIBLE) {
                        path = cardFrameFrontLayout.savePictureForMMS(directory, "whatsapp_pic_FRONT.jpg");
                    } else {
                        path = cardFrameBackLayout.savePictureForMMS(directory, "whatsapp_pic_BACK.jpg");
                    }
                    String text = getString(R.string.business_card_label) + " " + contact.getUserNameAndSurname() + " " + getString(R.string.bcPreviewCardBaseUrl) + contact.getCloudId() + ".html";
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // The second setType replaces text/plain, so the intent goes out as image/jpeg
                    // with the text kept in EXTRA_TEXT.
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    sendIntent.setType("image/jpeg");
                    sendIntent.setPackage("com.whatsapp");
                    ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
                    startActivity(sendIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String message = String.format(getString(R.string.install_go_to_market), "WhatsApp");
            new AlertDialog.Builder(getActivity()).setTitle(R.string.install_app).setMessage(message).setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToMarket("market://details?id=com.whatsapp");
                }
            }).setNegativeButton(R.string.alert_button_no, null).show();

        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only failure turned into false.
     */
    private boolean appInstalled(String uri) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void goToMarket(String uri) {
        Uri u = Uri.parse(uri);

        // Create the Intent from our uri.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, u);

        // Call the Google PlayStore.
        startActivity(goToMarket);
    }

    /**
     * Copies the archive to the external cache under the same naming rule as prepareFileUri, but
     * with the current millisecond count appended straight after the name and a .bc extension, so
     * each send writes a new file. The intent targets the Bluetooth package, carries the file URI
     * as its stream and is shown through a chooser.
     */
    private void sendBluetooth() {
        if (contact != null && contact.getArchiveUrl() != null) {
            String archiveUrl = contact.getArchiveUrl();
            File srcPath = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
            String filename = contact.getUserNameAndSurname();
            if (contact.getCompanyName() != null && !contact.getCompanyName().trim().equals("")) {
                filename += ", " + contact.getCompanyName();
            }
            if (filename.isEmpty()) {
                filename = EMPTY_ATTACHMENT_DEFAULT_NAME;
            }

            filename = filename + String.valueOf(System.currentTimeMillis()) + ".bc";
            try {
                File dstFile = new File(getApplicationContext().getExternalCacheDir(), filename);
                // setReadable returns false for a file that does not exist yet, which is the case
                // here unless a file of that name is left over; the call after the copy is the one
                // that makes the new file readable by everyone.
                if (!dstFile.setReadable(true, false)) {
                    Logger.e("1 cant set readable on file " + dstFile.getAbsolutePath());
                }
                String dstPath = dstFile.getAbsolutePath();
                Logger.i("copy from " + srcPath.getAbsolutePath() + " to" + dstPath);
                if (FileManager.copyFile(srcPath.getAbsolutePath(), dstPath)) {
                    Logger.i("success");
                }
                if (!dstFile.setReadable(true, false)) {
                    Logger.e("2 cant set readable on file " + dstFile.getAbsolutePath());
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setType("application/zip");
                intent.setPackage("com.android.bluetooth");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dstPath));
                ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
                Intent chooser = Intent.createChooser(intent, "Share via Bluetooth");
                startActivity(chooser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Same copy step as sendBluetooth but without the time suffix, so every send writes the same
     * file name. The subject is built before the empty-name fallback, so an empty name gives just
     * the prefix. The body carries the preview URL twice when there is one, goes through
     * Html.fromHtml, and the chooser starts with request code 1.
     */
    private void sendByEmail() {
        if (contact != null && contact.getArchiveUrl() != null) {
            String archiveUrl = contact.getArchiveUrl();
            File srcPath = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
            String filename = contact.getUserNameAndSurname();
            if (contact.getCompanyName() != null && !contact.getCompanyName().trim().equals("")) {
                filename += ", " + contact.getCompanyName();
            }
            String topic = getString(R.string.send_by_email_subject_prefix) + filename;
            if (filename.isEmpty()) {
                filename = EMPTY_ATTACHMENT_DEFAULT_NAME;
            }
            filename = filename + ".bc";
            try {
                File dstFile = new File(getApplicationContext().getExternalCacheDir(), filename);
                if (!dstFile.setReadable(true, false)) {
                    Logger.e("1 cant set readable on file " + dstFile.getAbsolutePath());
                }
                String dstPath = dstFile.getAbsolutePath();
                Logger.i("copy from " + srcPath.getAbsolutePath() + " to" + dstPath);
                if (FileManager.copyFile(srcPath.getAbsolutePath(), dstPath)) {
                    Logger.i("success");
                }
                if (!dstFile.setReadable(true, false)) {
                    Logger.e("2 cant set readable on file " + dstFile.getAbsolutePath());
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dstPath));
                intent.putExtra(Intent.EXTRA_SUBJECT, topic);


                String bcUrl = contact.getBcPreviewUrlFromCloudId(getApplicationContext());
                String body;
                if (bcUrl != null) {
                    body = getString(R.string.send_by_email_content_with_cloud_url, bcUrl, bcUrl);
                } else {
                    body = getString(R.string.send_by_email_content);
                }
                Logger.i("body = " + body);
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
                startActivityForResult(Intent.createChooser(intent, "Send email using"), 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Prepares the same .bc copy and subject as sendByEmail, then leaves recipients and sending to
     * EmailShareContactsSelectorActivity, which receives the file URI, the subject and the preview
     * URL, which may be null.
     */
    private void sendByEmailToMultiple() {
        if (contact != null && contact.getArchiveUrl() != null) {
            String archiveUrl = contact.getArchiveUrl();
            File srcPath = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), archiveUrl);
            String filename = contact.getUserNameAndSurname();
            if (contact.getCompanyName() != null && !contact.getCompanyName().trim().equals("")) {
                filename += ", " + contact.getCompanyName();
            }
            String subject = getString(R.string.send_by_email_subject_prefix) + filename;
            if (filename.isEmpty()) {
                filename = EMPTY_ATTACHMENT_DEFAULT_NAME;
            }
            filename = filename + ".bc";
            try {
                File dstFile = new File(getApplicationContext().getExternalCacheDir(), filename);
                if (!dstFile.setReadable(true, false)) {
                    Logger.e("2 cant set readable on file " + dstFile.getAbsolutePath());
                }
                String dstPath = dstFile.getAbsolutePath();
                Logger.i("copy from " + srcPath.getAbsolutePath() + " to" + dstPath);
                if (FileManager.copyFile(srcPath.getAbsolutePath(), dstPath)) {
                    Logger.i("success");
                }
                if (!dstFile.setReadable(true, false)) {
                    Logger.e("2 cant set readable on file " + dstFile.getAbsolutePath());
                }
                Uri attachmentUri = Uri.parse("file://" + dstPath);
                String bcUrl = contact.getBcPreviewUrlFromCloudId(getApplicationContext());
                ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
                startActivity(EmailShareContactsSelectorActivity.prepareIntent(getApplicationContext(), attachmentUri, subject, bcUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Encodes the preview link, made of the base URL, the cloud id and ".html", as a QR bitmap
     * shown in the overlay; onBackPressed and a new scan result hide it again.
     */
    private void showQrCodeWithLink() {
        String previewLink = getString(R.string.bcPreviewCardBaseUrl) + contact.getCloudId() + ".html";

        Bitmap bitmap = QrCodeGenerator.createQrCode(previewLink);
        qrCode.setImageBitmap(bitmap);
        qrCodeContainer.setVisibility(View.VISIBLE);
        ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
    }

    protected void showSendByBluetoothQrCode() {
        Bitmap bitmap = QrCodeGenerator.createQrCode(qrCodeMessage);
        qrCode.setImageBitmap(bitmap);
        qrCodeContainer.setVisibility(View.VISIBLE);
        ShHelper.Card.TAG_SHARE_BUSINESS_CARD();
    }

    /**
     * Returns true only after closing a visible QR overlay and clearing its bitmap; false tells
     * the caller the back press was not consumed here.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (qrCode != null && qrCodeContainer.getVisibility() == View.VISIBLE) {
            qrCode.setImageDrawable(null);
            qrCodeContainer.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /**
     * When the fragment is detached, getActivity() is null and the resulting exception is caught,
     * so sync callbacks that arrive late are dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            getActivity().runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shared dialog under PROGRESS_DIALOG_FRAGMENT, the tag onActivityCreated searches
     * for, and only when it is not already added.
     */
    protected void showProgressDialogFragment() {
        if (progressDialogFragment != null && !progressDialogFragment.isAdded()) {
            ActivityHelper.showFragmentDialog(progressDialogFragment, getChildFragmentManager(), PROGRESS_DIALOG_FRAGMENT);
        }

    }

    private boolean isBcbNdefMessage(NdefMessage message) {
        boolean bcb = false;
        if (message != null) {
            if (message.getRecords() != null) {
                if (message.getRecords().length != 0) {
                    NdefRecord ndefRecord = message.getRecords()[0];
                    if (ndefRecord.getPayload() != null) {
                        NdefRecord record = message.getRecords()[0];
                        byte[] payload = record.getPayload();
                        if (payload != null) {
                            String s = new String(payload);
                            Logger.d("payload = " + s);
                            bcb = s.endsWith("mobi.bcb");
                        }
                    }
                }
            }
        }
        return bcb;
    }

    /**
     * Opens this app's store listing through a market: URI; NEW_TASK lets a non-activity context
     * start it. When nothing handles the URI, the exception becomes a toast.
     */
    public static void goToGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mobi.valdalia"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * QR scanning is never offered here. The QR code choice only appears when the card has a URL.
     */
    private void prepareShareTypesAndShowFragment() {
        ArrayList<ShareType> items = new ArrayList<>();
        items.add(ShareType.SEND_NFC);
        items.add(ShareType.SEND_BT);
        items.add(ShareType.SAVE_B);
        // The QR code links to the card, so it needs a card URL
        if (contact.getBcUrl(getApplicationContext()) != null) {
            items.add(ShareType.GENERATE_QR);
        }
        items.add(ShareType.SHARE_WHATSAPP);
        items.add(ShareType.SEND_SMS);
        items.add(ShareType.SEND_MAIL);
        items.add(ShareType.SEND_MAIL_MULTI);

        // The chosen type comes back through onShareSelect.
        CardShareListFragment f = CardShareListFragment.newInstance(items);
        ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
    }

    /**
     * Null-safe, so it can be called before the menus are bound.
     */
    public boolean menuOpened() {
        return floatingMenu != null && floatingMenu.isOpened();
    }

    public void hideMenu() {
        if (floatingMenu != null && floatingMenu.isOpened()) {
            floatingMenu.close(true);
        }
    }

    /**
     * The icon shrinks to 20% in 50 ms, then grows back in 150 ms with an overshoot tension of 2.
     * The image is swapped as the grow phase starts: ic_send while the menu is open, ic_more while
     * it is closed.
     */
    private void createCustomMenuIconAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // Swap the icon while it is scaled down
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.drawable.ic_send : R.drawable.ic_more);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        floatingMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Same timing, scaling and overshoot as the main menu; the open icon is ic_clear_white and the
     * closed one ic_menu_interactive.
     */
    private void createCustomOcrMenuIconAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(ocrFloatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(ocrFloatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(ocrFloatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(ocrFloatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // Swap the icon while it is scaled down
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ocrFloatingMenu.getMenuIconView().setImageResource(ocrFloatingMenu.isOpened() ? R.drawable.ic_clear_white : R.drawable.ic_menu_interactive);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        ocrFloatingMenu.setIconToggleAnimatorSet(set);
    }


    private final class ShowProgressDialogFragmentRunnable implements Runnable {
        @Override
        public void run() {
            showProgressDialogFragment();
        }
    }

    /**
     * Finishes the host activity when the conversion-failure dialog closes; an exception, such as
     * from a detached fragment, is only logged.
     */
    private class OnConvertByteArrayFailDialogDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After a failed received-card load, restarts the host activity with its own intent, action
     * cleared and CLEAR_TOP set, with no transition animation, just as handleReceivedByteArray
     * does for empty bytes.
     */
    private class OnCardSendFailDialogDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                Intent i = getActivity().getIntent();
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction(null);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last step of the received-card chain: loads the written file and stores the result as a new
     * contact. Its forceUpdate flag is the conflict flag taken from the arguments.
     */
    private class LoadReceivedCardTask extends LoadCardTask {

        public LoadReceivedCardTask(Context context, boolean forceUpdate) {
            super(context, forceUpdate);
        }

        @Override
        public void onSuccess(CardLayout result, ContactWrapper contact, boolean hasToUpdate) {

            cardLayout = result;
            // The received card becomes a foreign contact: local changes pending, local update
            // time set to now, not owned, not scanned and not OCR. When the always-ask setting is
            // off and a default account id above 0 exists, that account is assigned.
            if (contact != null) {
                contact.setLocalChanges(true);
                contact.setLocalUpdateDate(System.currentTimeMillis());
                Context context = getApplicationContext();
                if (!PropertiesManager.getAlwaysAskAboutSyncAccount(context)) {
                    long defaultAccountId = PropertiesManager.getDefaultAccountId(context);
                    if (defaultAccountId > 0) {
                        contact.setAccountId(PropertiesManager.getDefaultAccountId(context));
                    }
                }
                contact.setOwner(false);
                contact.setScanned(false);
                contact.setOcr(false);
                PropertiesManager.setRefreshContactsList(getApplicationContext(), true);
                PropertiesManager.setPerformSync(getActivity(), true);
                try {
                    boolean resolvingConflict = getArguments() != null && getArguments().getBoolean(RESOLVING_CONFLICT, false);
                    // A conflict download that brought an update date is stored as SYNCED with
                    // that date and without local changes, overriding the pending-changes mark set
                    // above.
                    if (resolvingConflict && getArguments() != null && getArguments().containsKey(UPDATE_DATE)) {
                        contact.setLocalChanges(false);
                        contact.setSyncStatus("SYNCED");
                        contact.setUpdateDate(getArguments().getLong(UPDATE_DATE));
                    }
                    // The contact is inserted before the version check, so a card that needs a
                    // newer app is still saved. Otherwise a new details screen opens for it and
                    // this activity finishes.
                    BcbDAO.getInstance(BcbApplication.getApplication()).insertContact(contact, false, resolvingConflict);
                    if (!hasToUpdate) {
                        startActivity(CardDetailsActivity.prepareIntent(BcbApplication.getApplication(), contact, false, CardDetailsSource.Value.CARD_RECEIVED_FROM_BT));
                        getActivity().finish();
                    } else {
                        ActivityHelper.showFragmentDialog(UpdateAppDialog.newInstance(), getChildFragmentManager());
                    }
                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                    AlertDialog errorDialog = BcbDAO.getSQLiteErrorDialog(getActivity());
                    if (errorDialog != null) {
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
                    }

                    ActivityHelper.showDialog(getActivity(), errorDialog);
                }
            } else {
                // A load that returns no contact just finishes the activity.
                getActivity().finish();
            }
        }

        @Override
        public void onFail(CardLayout result, ContactWrapper contact) {
            Logger.e("LoadReceivedCardTask error");
            ActivityHelper.hideActivityIndicator();
            OnCardSendFailDialogDismissListener listener = new OnCardSendFailDialogDismissListener();
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message, listener);
        }

        /**
         * Logs the exception, hides the indicator, then shows UpdateAppDialog for a version
         * problem or the send-failure dialog that restarts the activity.
         */
        @Override
        public void onException(Exception e, boolean hasToUpdate) {
            if (e != null) {
                e.printStackTrace();
            }
            ActivityHelper.hideActivityIndicator();
            if (hasToUpdate) {
                ActivityHelper.showFragmentDialog(UpdateAppDialog.newInstance(), getChildFragmentManager());
            } else {
                OnCardSendFailDialogDismissListener listener = new OnCardSendFailDialogDismissListener();
                ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message, listener);
            }
        }
    }

    /**
     * Writes the received bytes to a file and hands it to LoadReceivedCardTask along with the
     * conflict flag. Exceptions and failures show an error dialog whose dismissal finishes the
     * activity; low storage shows the storage dialog only while the fragment is added.
     */
    private class CardByteArrayToFileConverterTask extends ByteArrayToFileConverter {

        public CardByteArrayToFileConverterTask(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(File result) {

            Logger.e("success " + result.getAbsolutePath());
            boolean resolvingConflict = getArguments() != null && getArguments().getBoolean(RESOLVING_CONFLICT, false);
            new LoadReceivedCardTask(BcbApplication.getApplication(), resolvingConflict).execute(result);
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            if (e != null) {
                e.printStackTrace();
            }
            ActivityHelper.hideActivityIndicator();
            OnConvertByteArrayFailDialogDismissListener listener = new OnConvertByteArrayFailDialogDismissListener();
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message, listener);
        }

        @Override
        public void onInsufficientStorage(IOException e) {
            if (isAdded()) {
                FileManager.showInsufficientStorageDialog(getActivity(), true);
            }
        }

        @Override
        public void onFail(File result) {
            super.onFail(result);
            Logger.e("CardByteArrayToFileConverterTask error");
            ActivityHelper.hideActivityIndicator();
            OnConvertByteArrayFailDialogDismissListener listener = new OnConvertByteArrayFailDialogDismissListener();
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message, listener);
        }
    }

    /**
     * Base of the card field actions. Each subclass calls super.onClick first, so every tap sends
     * one interactive-element analytics event, and launches through startActivitySafe, which logs
     * instead of throwing when the intent cannot be started.
     */
    private abstract class BaseCardOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FlurrySendEventHelper.sendCardDetailsInteractiveElementClick();
        }

        protected void startActivitySafe(Intent i) {
            try {
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches the company address and city through a geo: URI centred at 0,0 with a q query.
     */
    private class OnPlaceOnMapClickListener extends BaseCardOnClickListener {
        private final ContactWrapper contact;

        public OnPlaceOnMapClickListener(ContactWrapper contact) {
            super();
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            try {
                Intent i = getGoogleMapsIntent();
                startActivitySafe(i);
            } catch (Exception e) {
                // Do nothing
            }
        }

        protected Intent getGoogleMapsIntent() {
            Uri uri = Uri.parse("geo:0,0?q=" + getGoogleMapsQuery());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            return i;
        }

        /**
         * Joins address A and city B as "A, B". With only an address, "A, " is trimmed to "A," and
         * the trailing comma is removed, giving "A". Only a city gives "B", and neither gives an
         * empty query.
         */
        private String getGoogleMapsQuery() {
            StringBuilder queryBuilder = new StringBuilder();
            if (notNullAndNotEmpty(contact.getCompanyAddress())) {
                queryBuilder.append(contact.getCompanyAddress());
                queryBuilder.append(", ");
            }
            if (notNullAndNotEmpty(contact.getCompanyCity())) {
                queryBuilder.append(contact.getCompanyCity());
            }

            String query = queryBuilder.toString().trim();

            if (query.endsWith(",")) {
                query = query.substring(0, query.length() - 1);
            }
            return query;
        }

        private boolean notNullAndNotEmpty(String string) {
            return string != null && !string.trim().equals("");
        }
    }

    /**
     * Does nothing for a blank username, and otherwise starts a call with the trimmed value.
     */
    private class OnSkypeClickListener extends BaseCardOnClickListener {
        private final String username;

        public OnSkypeClickListener(String username) {
            super();
            this.username = username;
            Logger.i("new OnSkypeClickListener = " + username);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            if (username != null && !username.trim().equals("")) {
                try {
                    Intent i = getSkypeIntent(username.trim());
                    startActivitySafe(i);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        /**
         * A bare name n becomes "skype:n?call", while a value already starting with "skype" is
         * parsed unchanged. The intent names a fixed component, so the launch fails, and is only
         * logged, when that app is absent.
         */
        protected Intent getSkypeIntent(String username) {
            Uri skypeUri;
            if (!username.startsWith("skype")) {
                skypeUri = Uri.parse("skype:" + username + "?call");
            } else {
                skypeUri = Uri.parse(username);
            }
            Intent i = new Intent(Intent.ACTION_VIEW, skypeUri);
            i.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return i;
        }
    }

    private class OnWebsiteClickListener extends BaseCardOnClickListener {
        private final String url;

        public OnWebsiteClickListener(String url) {
            super();
            this.url = url;
            Logger.i("new OnWebsiteClickListener = " + url);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            if (url != null && !url.trim().equals("")) {
                Intent i = getWebsiteIntent(url.trim());
                startActivitySafe(i);
            }
        }

        protected Intent getWebsiteIntent(String url) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            return i;
        }
    }

    /**
     * Views a tel: URI for the trimmed number; blank numbers do nothing.
     */
    private class OnPhoneClickListener extends BaseCardOnClickListener {
        private final String phone;

        public OnPhoneClickListener(String phone) {
            super();
            this.phone = phone;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            if (phone != null && !phone.trim().equals("")) {
                Intent i = getPhoneIntent(phone.trim());
                startActivitySafe(i);
            }
        }

        protected Intent getPhoneIntent(String phone) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("tel:" + phone));
            return i;
        }
    }

    /**
     * Starts ACTION_SEND with the trimmed address as the only EXTRA_EMAIL entry; blank addresses
     * do nothing.
     */
    private class OnEmailClickListener extends BaseCardOnClickListener {
        private final String email;

        public OnEmailClickListener(String email) {
            super();
            this.email = email;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            if (email != null && !email.trim().equals("")) {
                Intent i = getEmailIntent(email.trim());
                startActivitySafe(i);
            }
        }

        protected Intent getEmailIntent(String email) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            return i;
        }
    }

    /**
     * Stores the archive bytes read in the background into cardByteArray; only success is handled
     * here.
     */
    private class CardFileToByteArrayConvertorTask extends FileToByteArrayConvertorTask {

        @Override
        public void onSuccess(byte[] result) {
            Logger.i("byte array created");
            cardByteArray = result;
        }
    }

    /**
     * Asks for an app update when a card needs a newer version. Yes opens the store listing and
     * finishes the activity before the dialog is dismissed; No dismisses the dialog and then
     * finishes the activity if it is still attached. Any exception is only logged.
     */
    public static class UpdateAppDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

        public static UpdateAppDialog newInstance() {
            UpdateAppDialog f = new UpdateAppDialog();
            Logger.d("newInstance() call from " + UpdateAppDialog.class.getSimpleName());
            return f;

        }

        @Override
        public AlertDialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.card_version_incorrect_please_update);
            builder.setPositiveButton(R.string.alert_button_yes, this);
            builder.setNegativeButton(R.string.alert_button_no, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    goToGooglePlay(getApplicationContext());
                    finish();
                }
                ActivityHelper.dismissFragmentDialog(this);

                if (which == DialogInterface.BUTTON_NEGATIVE && getActivity() != null) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void finish() {
            try {
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
