/*
 * Exercises the main pager screen against a stub cloud server on local port 18089. It covers
 * search, sorting and sync, the floating action menu's scan, import and create entries, and the
 * navigation drawer. Each test builds and resumes a fresh PagerActivity in start and tears it down
 * with the server in stop. The test object itself subscribes to the Otto bus, but only after
 * registering in foldersSearchSortAndSync, recording filter queries and refresh events in events.
 * Helpers tap, frames, drawer and dialog advance the main looper or find fragments so asynchronous
 * UI steps finish before asserting.
 */
package mobi.valdalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.content.PropertiesManager;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cards.QrCodeScannerActivity;
import mobi.valdalia.cards.creator.BackgroundSelectorActivity;
import mobi.valdalia.cardscanner.CardScannerActivity;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.LoginActivity;
import mobi.valdalia.cloud.MyAccountActivity;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshContactsEvent;
import mobi.valdalia.qr.AppStoresQrCodesDialogFragment;
import mobi.valdalia.settings.SettingsActivity;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private CloudServer server;
    private SyncBusinessCardsIntentService sync;
    private ActivityController<PagerActivity> screen;
    private PagerActivity main;

    @Before
    public void start() throws Exception {
        // The port and "/bcb" path match the card URL fed in as a QR scan result below.
        server = CloudServer.start(18089, "/bcb");
        // Keeps a bound instance of the sync service so its onStartCommand can be called directly
        // later.
        sync = TestSupport.bindable(SyncBusinessCardsIntentService.class);
        // setup moves the activity through create, start and resume, so views and menus exist.
        screen = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(app)).setup();
        main = screen.get();
        TestSupport.settle();
    }

    @After
    public void stop() {
        // Winds the activity down before stopping the server it may still be using.
        screen.pause().stop().destroy();
        server.stop();
    }

    /**
     * Records each filter query posted on the bus as its string.
     */
    @Subscribe
    public void on(FilterContactsEvent event) {
        events.add(event.getQuery());
    }

    /**
     * Records refresh events as the event objects, so a test can tell them apart from query
     * strings.
     */
    @Subscribe
    public void on(RefreshContactsEvent event) {
        events.add(event);
    }

    @Test
    public void foldersSearchSortAndSync() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager has one page per folder from CloudDAO.
        assertEquals(CloudDAO.getInstance(app).selectFolders().size(), pager.getAdapter().getCount());
        assertEquals("My cards", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());

        // Registered only here, so events stays empty in the other tests.
        OttoBusProvider.getInstance().register(this);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_search, 0);
        main.searchView.setQuery("Alex", false);
        assertEquals("Alex", events.get(events.size() - 1));
        main.onBackPressed();
        // Closing search with back posts an empty query.
        assertEquals("", events.get(events.size() - 1));

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        TestSupport.settle();
        menu.performIdentifierAction(R.id.menu_sort, 0);
        ((AlertDialog) dialog(main, ContactsSortDialogFragment.class).getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(1, PropertiesManager.getContactsSortPosition(app));
        assertTrue(events.get(events.size() - 1) instanceof RefreshContactsEvent);

        Button syncButton = (Button) main.findViewById(R.id.sync_button);
        syncButton.performClick();
        Intent syncIntent = shadowOf(app).getNextStartedService();
        assertEquals(SyncBusinessCardsIntentService.class.getName(), syncIntent.getComponent().getClassName());
        assertEquals(main.getString(R.string.button_text_syncing), syncButton.getText().toString());
        // The started service is not run automatically, so the intent is handed to the bound
        // instance. After it, the button returns to its idle text and the progress bar is hidden.
        sync.onStartCommand(syncIntent, 0, 1);
        TestSupport.settle();
        assertEquals(main.getString(R.string.btn_synchronization), syncButton.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void fabMenuScansImportsAndCreatesOneFreeCard() throws Exception {
        View menuButton = main.floatingMenu.getMenuIconView();
        tap(menuButton);
        tap(main.findViewById(R.id.fabImportContacts));
        assertStarted(ContactsSyncSelectorActivity.class);
        tap(main.findViewById(R.id.fabScanCard));
        assertStarted(CardScannerActivity.class);

        // Bluetooth and a camera are made available before tapping QR scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        tap(main.findViewById(R.id.fabScanQrCode));
        assertStarted(QrCodeScannerActivity.class);
        // The scanner result is delivered as if a QR code pointing at the stub server's card were
        // read, which opens that card's details.
        shadowOf(main).receiveResult(new Intent(main, QrCodeScannerActivity.class), FragmentActivity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://127.0.0.1:18089/bcb/card.bc"));
        assertStarted(CardDetailsActivity.class);

        // The first tap opens the menu and the second starts BackgroundSelectorActivity, the card
        // creator.
        tap(menuButton);
        tap(menuButton);
        assertStarted(BackgroundSelectorActivity.class);

        // Marking this stored card as the user's own makes the same two taps show the
        // buy-paid-version dialog instead.
        ContactWrapper own = BcbDAO.getInstance(app).getContactByCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876");
        own.setOwner(true);
        BcbDAO.getInstance(app).insertOrReplaceContact(own);
        tap(menuButton);
        tap(menuButton);
        assertNotNull(dialog(main, PaymentHelper.BuyPaidVersionDialog.class));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        assertEquals(SettingsActivity.class.getName(), drawer(R.id.menu_drawer_settings).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), drawer(R.id.menu_drawer_account).getComponent().getClassName());
        PropertiesManager.setLoggedIn(app, true);
        assertEquals(MyAccountActivity.class.getName(), drawer(R.id.menu_drawer_account).getComponent().getClassName());
        // These drawer items open their web pages as the intent's data URL rather than a
        // component.
        assertEquals("http://vendor.example/tutorial?com.dotmarketing.htmlpage.language=1",
                drawer(R.id.menu_drawer_notifications_list).getDataString());
        assertEquals("http://vendor.example/privacy?com.dotmarketing.htmlpage.language=1",
                drawer(R.id.menu_drawer_privacy_policy).getDataString());
        // The QR code and NFC tag items start no activity and show a dialog fragment instead.
        drawer(R.id.menu_drawer_qr_code);
        assertNotNull(dialog(main, AppStoresQrCodesDialogFragment.class));
        drawer(R.id.menu_drawer_nfc_tag);
        assertNotNull(dialog(main, PaymentHelper.BuyPaidVersionDialog.class));
    }

    /** Opens the drawer, taps the item and lets the drawer close: the started activity, if any. */
    private Intent drawer(int item) throws Exception {
        tap(main.findViewById(R.id.open_drawer));
        frames();
        main.findViewById(item).performClick();
        frames();
        return TestSupport.nextStarted();
    }

    /** Draws the screen for a second, as the display does, so that the drawer's animation runs. */
    private void frames() {
        View root = main.getWindow().getDecorView();
        // The bitmap is as large as the decor view, so each draw covers the whole screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the looper about 0.96 s, drawing after each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** A tap, then the frame after it (the views' click listeners take one tap a frame). */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of the given type among the activity's fragments, or null if none
     * is shown.
     */
    private static DialogFragment dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    private static void assertStarted(Class<?> type) {
        // Takes the next started activity from TestSupport and compares its component class name.
        assertEquals(type.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
