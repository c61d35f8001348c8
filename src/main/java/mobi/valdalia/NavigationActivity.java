/*
 * Serves as the shared base screen for the app: it inflates the subclass's content layout into a
 * common navigation frame with a side drawer, a floating action menu, a sync area and a search
 * view. A drawer item click only records an Option and closes the drawer; the chosen action runs
 * in the toggle's onDrawerClosed callback, which then resets the Option to NONE. Activity results
 * are handled in two ways: speech results fill the search view, and QR scans open card details.
 * Bluetooth results set flags that onPostResume turns into bus events. Subclasses supply the
 * content layout, card creation and sync, and report sync progress through onSyncStarted and
 * onSyncCompleted.
 */
package mobi.valdalia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.LayoutRes;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.search.material.library.MaterialSearchView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mobi.valdalia.beacon.events.BluetoothDeniedEvent;
import mobi.valdalia.beacon.events.BluetoothEnabledEvent;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cards.QrCodeScannerActivity;
import mobi.valdalia.cards.creator.BackgroundSelectorActivity;
import mobi.valdalia.cardscanner.CardScannerActivity;
import mobi.valdalia.cloud.LoginActivity;
import mobi.valdalia.cloud.MyAccountActivity;
import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;
import mobi.valdalia.nfcwriter.WriteNfcTagGooglePlayActivity;
import mobi.valdalia.nfcwriter.WriteNfcTagOptionsListAdapter;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.qr.AppStoresQrCodesDialogFragment;
import mobi.valdalia.redesign.widget.fab.GradientFloatingActionMenu;
import mobi.valdalia.settings.SettingsActivity;
import mobi.valdalia.galtato.util.ShHelper;

/**
 * Subclasses must implement getContentViewLayoutId, startCreatingCardProcess and startSync, and
 * the views bound below must exist in the navigation layout or the subclass content layout.
 */
public abstract class NavigationActivity extends BcbActivity implements OnAccountSelectListener {
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.open_drawer)
    ImageButton openDrawer;
    @BindView(R.id.drawer_logo)
    ImageView drawerLogo;
    @BindView(R.id.navigation_view)
    RelativeLayout navigationView;
    @BindView(R.id.menu_drawer_settings)
    TextView menuDrawerSettings;
    @BindView(R.id.menu_drawer_nfc_tag)
    TextView menuDrawerNfcTag;
    @BindView(R.id.menu_drawer_qr_code)
    TextView menuDrawerQrCode;
    @BindView(R.id.menu_drawer_account)
    TextView menuDrawerAccount;
    @BindView(R.id.close_drawer)
    ImageButton closeDrawer;
    @BindView(R.id.scrimInsetsFrameLayout)
    ScrimInsetsFrameLayout scrimInsetsFrameLayout;
    @BindView(R.id.floatingMenu)
    GradientFloatingActionMenu floatingMenu;
    @BindView(R.id.sync_info)
    TextView syncInfo;
    @BindView(R.id.sync_button)
    Button syncButton;
    @BindView(R.id.sync_area)
    LinearLayout syncArea;
    @BindView(R.id.sync_icon)
    ImageView syncIcon;
    @BindView(R.id.search_view)
    MaterialSearchView searchView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.menu_drawer_privacy_policy)
    TextView menuDrawerPrivacyPolicy;
    /**
     * View stub in the navigation layout that is replaced by the subclass content layout during
     * creation.
     */
    ViewStubCompat frame;
    /**
     * No-op listener attached to the sync icon rotation in loadAnimations.
     */
    private Animation.AnimationListener listener;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private enum Option {SETTINGS, NFC, QR, ACCOUNT, NOTIFICATIONS, NONE, PRIVACY_POLICY}
    /**
     * Pending drawer action: set by the drawer click handler and carried out and cleared when the
     * drawer finishes closing.
     */
    private Option option = Option.NONE;
    /**
     * Set from onActivityResult and consumed in onPostResume, which posts the matching bus event
     * once and clears the flag.
     */
    private boolean postBluetoothDeniedEvent;
    private boolean postBluetoothEnabledEvent;
    private RotationDetector detector;

    @Override
    protected void onBCBActivityCreated(final Bundle savedInstanceState) {
        // The stub is inflated before ButterKnife.bind so that views from both the navigation
        // layout and the subclass layout exist when binding runs. Toolbar is a bound field, so
        // setSupportActionBar must come after the bind.
        setContentView(R.layout.activity_navigation);
        frame = (ViewStubCompat) findViewById(R.id.frame);
        frame.setLayoutResource(getContentViewLayoutId());
        frame.inflate();
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        prepareActionBar();
        listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        };
        // Running performDrawerAction from onDrawerClosed means a drawer choice starts its screen
        // or dialog only after the closing animation ends.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                performDrawerAction(option);
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        actionBarDrawerToggle.syncState();
        // The hamburger indicator is turned off, so the drawer opens through the open_drawer
        // button handled in onOpenDrawerClick.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // The sync label is filled at creation time so it shows the stored date before any sync
        // runs.
        setSyncDateText();
        floatingMenu.setClosedOnTouchOutside(true);
        floatingMenu.setIconAnimated(true);
        // The main button acts in two steps: a tap while the menu is closed opens it, and a tap
        // while it is open starts card creation and closes the menu.
        floatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (floatingMenu.isOpened()) {
                    startCreatingCardProcess();
                    floatingMenu.close(true);
                } else {
                    floatingMenu.open(true);
                }
            }
        });
        createCustomMenuIconAnimation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false); // show the toolbar without the default title
        }
    }

    @Override
    protected void displayFragment() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9999 carries recognizer results. Only the first match is used, and a null
        // or empty list or an empty first string leaves the search view unchanged; this branch
        // skips the superclass handler.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            ArrayList matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String searchWrd = (String) matches.get(0);
                if (!TextUtils.isEmpty(searchWrd)) {
                    searchView.setQuery(searchWrd, false);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // The scanned text opens card details as a card received from a link.
            if (requestCode == BcbPagerFragment.SCAN_QR_REQUEST_CODE && resultCode == RESULT_OK) {
                // The scanner returns its text under the SCAN_RESULT extra, which is passed
                // unchanged as the card link.
                String qrCodeMessage = data.getStringExtra("SCAN_RESULT");
                startActivity(CardDetailsActivity.prepareIntent(getApplicationContext(), qrCodeMessage, CardDetailsSource.Value.CARD_RECEIVED_FROM_LINK));
            }
            // Request 108 outcomes only set flags here; the events are posted later in
            // onPostResume, after the activity has resumed.
            if (requestCode == 108 && resultCode == RESULT_CANCELED) {
                postBluetoothDeniedEvent = true;
            } else if (requestCode == 108 && resultCode == RESULT_OK) {
                postBluetoothEnabledEvent = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account item label is recomputed on every resume, so it reflects a login or logout
        // done on another screen.
        int myAccountItemTitleResId = PropertiesManager.isLoggedIn(this) ? R.string.bcb_cloud_my_account : R.string.bcb_cloud_login;
        menuDrawerAccount.setText(myAccountItemTitleResId);
        // The user-in-app tag is sent once, and then a stored flag stops it from being sent again
        // on later resumes.
        if (!PropertiesManager.isUserInApp(getApplicationContext())) {
            ShHelper.App.TAG_USER_IN_APP();
            PropertiesManager.setUserInApp(getApplicationContext(), true);
        }
        // This tag is sent on every resume while the subscription is inactive and the user has had
        // one before.
        if (!PropertiesManager.isSubscriptionActive(this) && PropertiesManager.hadUserSubscription(this)) {
            ShHelper.Subscription.TAG_UNSUBSCRIBE_BCB_CLOUD();
        }
        // The sync area is hidden only for a logged-in user without an active subscription. For
        // example, a logged-out user still sees it.
        syncArea.setVisibility(!PropertiesManager.isSubscriptionActive(this) && PropertiesManager.isLoggedIn(this) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Each flag is cleared before its event is posted, so one activity result produces exactly
        // one event.
        if (postBluetoothDeniedEvent) {
            postBluetoothDeniedEvent = false;
            OttoBusProvider.getInstance().post(new BluetoothDeniedEvent());
        }
        if (postBluetoothEnabledEvent) {
            postBluetoothEnabledEvent = false;
            OttoBusProvider.getInstance().post(new BluetoothEnabledEvent());
        }
    }

    @Override
    protected void onDestroy() {
        BcbApplication.getApplication().defineAppRunType();
        super.onDestroy();
    }

    /**
     * Every listed drawer item, including close_drawer, ends by closing the drawer. Choosing
     * close_drawer sets NONE, so the closing callback then does nothing.
     */
    @OnClick({R.id.close_drawer, R.id.menu_drawer_settings, R.id.menu_drawer_nfc_tag, R.id.menu_drawer_qr_code, R.id.menu_drawer_account, R.id.menu_drawer_notifications_list, R.id.menu_drawer_privacy_policy})
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.close_drawer:
                option = Option.NONE;
                break;
            case R.id.menu_drawer_settings:
                option = Option.SETTINGS;
                break;

            case R.id.menu_drawer_nfc_tag:
                option = Option.NFC;
                break;

            case R.id.menu_drawer_qr_code:
                option = Option.QR;
                break;

            case R.id.menu_drawer_account:
                option = Option.ACCOUNT;
                break;

            case R.id.menu_drawer_notifications_list:
                option = Option.NOTIFICATIONS;
                break;
            case R.id.menu_drawer_privacy_policy:
                option = Option.PRIVACY_POLICY;
                break;
        }
        hideDrawer();
    }

    /**
     * Called from onDrawerClosed with the recorded option; NONE matches no case and does nothing.
     */
    private void performDrawerAction(final Option o) {
        switch (o) {
            case SETTINGS:
                startActivity(SettingsActivity.prepareIntent(this));
                break;
            case NFC:

                // Tag writing is only offered in the paid version; otherwise a purchase dialog
                // with a message about the free version is shown.
                if (PaymentHelper.isPaidVersion(this)) {
                    createWriteNfcTagOptionsDialog();
                } else {
                    PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_tag_programming_not_allowed, false, getSupportFragmentManager());
                }
                break;
            case QR:
                ActivityHelper.showFragmentDialog(AppStoresQrCodesDialogFragment.newInstance(), getSupportFragmentManager());
                break;
            case ACCOUNT:
                if (PropertiesManager.isLoggedIn(this)) {
                    startActivity(MyAccountActivity.prepareIntent(this));
                } else {
                    startActivity(LoginActivity.prepareIntent(this, false));
                }
                break;
            case NOTIFICATIONS:
                // Both web items open the default browser on a fixed address followed by the
                // language query from getTutorialLink.
                String url = "http://vendor.example/tutorial" + getTutorialLink();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case PRIVACY_POLICY:
                String policyUrl = "http://vendor.example/privacy" + getTutorialLink();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(policyUrl));
                startActivity(intent);
                break;
        }
        // Resetting to NONE stops a later close, such as a swipe or the back button, from
        // repeating the same action.
        this.option = Option.NONE;
    }

    private void hideDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Picks one of two query strings: one when the device language is "pl", and the other for
     * every other language.
     */
    private String getTutorialLink() {
        String lang = Locale.getDefault().getLanguage();
        return lang != null && lang.equals("pl") ? "?com.dotmarketing.htmlpage.language=3" : "?com.dotmarketing.htmlpage.language=1";
    }

    private void createWriteNfcTagOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_action);
        final List<String> items = Arrays.asList(getResources().getStringArray(R.array.write_tag_options));
        builder.setAdapter(new WriteNfcTagOptionsListAdapter(getActivity(), items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 opens the Play-link tag writer with the FREE link type and position 1
                // opens the custom-link writer. Any other position only dismisses the dialog.
                switch (which) {
                    case 0:
                        startActivity(WriteNfcTagGooglePlayActivity.prepareIntent(getApplicationContext(), WriteNfcTagGooglePlayActivity.LinkType.FREE));
                        break;
                    case 1:
                        startActivity(WriteNfcTagCustomLinkActivity.prepareIntent(getApplicationContext()));
                        break;
                }
                dialog.dismiss();
            }
        });
        // A null listener lets the neutral button just close the dialog.
        builder.setNeutralButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected abstract void startCreatingCardProcess();

    protected abstract void startSync();

    @LayoutRes
    protected abstract int getContentViewLayoutId();

    /**
     * Spins the sync icon with a linear rotation that repeats without end. It keeps running until
     * setSyncDateText calls clearAnimation.
     */
    void loadAnimations() {
        new AnimationUtils();
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.RESTART);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setAnimationListener(listener);
        syncIcon.startAnimation(rotation);
    }

    @OnClick(R.id.sync_button)
    public void onClick() {
        startSync();
    }

    /**
     * While a sync runs, the button is relabeled and made unclickable so it cannot be started
     * twice. setSyncDateText restores both.
     */
    protected void onSyncStarted() {
        loadAnimations();
        syncButton.setText(R.string.button_text_syncing);
        syncButton.setClickable(false);
    }

    protected void onSyncCompleted() {
        setSyncDateText();
    }

    /**
     * Reads the stored last sync time and updates the label, button and icon inside runOnUiThread,
     * so it can be called from a background thread that finishes a sync.
     */
    private void setSyncDateText() {
        final long timestamp = PropertiesManager.getLastSyncDate(this);
        Logger.d("Last sync date: " + timestamp);
        // The date is formatted with the device's default locale and time zone. A timestamp of 0
        // or less is shown as "n/a" instead of this formatted value.
        final String date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(timestamp);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncInfo.setText(String.format(getString(R.string.last_sync_), (timestamp > 0 ? date : "n/a")));
                syncButton.setText(R.string.btn_synchronization);
                syncButton.setClickable(true);
                syncIcon.clearAnimation();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the open layers one at a time: the floating menu first, then the drawer,
        // then the search view. Only when none is open does the activity handle back.
        if (floatingMenu.isOpened()) {
            floatingMenu.close(true);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            hideDrawer();
        } else if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.open_drawer)
    public void onOpenDrawerClick() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @OnClick({R.id.fabScanQrCode, R.id.fabImportContacts, R.id.fabScanCard})
    public void onFabButtonClick(View view) {
        switch (view.getId()) {
            case R.id.fabScanQrCode:
                if (BTNFCUtils.isBluetoothEnabled()) {
                    QrCodeScannerActivity.startQrCodeScannerOrShowNoCameraDialog(this, BcbPagerFragment.SCAN_QR_REQUEST_CODE);
                } else {
                    // getActivity is used as the context for the enable-Bluetooth dialog when
                    // Bluetooth is off.
                    BTNFCUtils.showEnableBluetoothDialog(getActivity());
                }
                break;
            case R.id.fabImportContacts:
                FlurrySendEventHelper.sendImportContactsClick();
                startActivity(ContactsSyncSelectorActivity.prepareIntent(getActivity()));
                break;
            case R.id.fabScanCard:
                // An empty flash mode is stored before the scanner starts, so the scanner does not
                // begin with a flash mode left over from an earlier run.
                PropertiesManager.setFlashMode(getActivity(), "");
                startScanCardActivity();
                break;
        }
        floatingMenu.close(false);
    }

    private void startScanCardActivity() {
        startActivity(CardScannerActivity.prepareIntent(getApplicationContext()));
    }

    /**
     * Builds the icon toggle effect for the floating menu. The icon shrinks to 20% in 50 ms, then
     * grows back to full size in 150 ms.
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

        // The image is swapped when the grow phase starts, while the icon is at its smallest. It
        // is ic_create_card if the menu reports open at that moment, otherwise ic_add_action.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened()
                        ? R.drawable.ic_create_card : R.drawable.ic_add_action);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The grow pair starts only after scaleOutX ends, so the two phases run one after the
        // other instead of together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // An overshoot tension of 2 makes each scale briefly pass its end value before settling;
        // for example, the grow phase goes slightly above 1.0.
        set.setInterpolator(new OvershootInterpolator(2));

        floatingMenu.setIconToggleAnimatorSet(set);
    }

    @Override
    public void onAccountSelect(final AccountWrapper account) {
        CardTemplateWrapper card = createCardTemplate();
        Intent intent = BackgroundSelectorActivity.prepareIntent(getActivity(), card, account.getAccountId(), false);
        startActivity(intent);
    }

    /**
     * Returns a new template with fixed archive, bitmap, name, id and type on every call. It is
     * final so subclasses share the same defaults.
     */
    protected final CardTemplateWrapper createCardTemplate() {
        CardTemplateWrapper card = new CardTemplateWrapper();
        card.setArchiveUrl("templates/red/redtemp5.bct");
        card.setBitmapUrl("templates/red/redtemp5.jpg");
        card.setName("Template R");
        card.setTemplateId(1);
        card.setType("company");
        return card;
    }
}
