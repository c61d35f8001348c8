/*
 * Robolectric tests of the beacon features against the stub cloud server: the nearby tab, the
 * last-seen tab, saving a card found by beacon, and the monitoring notifications. Before each
 * test, start reports Bluetooth LE, starts the server, makes the sync service bindable and opens
 * the main pager. After each test, stop tears the pager down, stops the server and empties the
 * beacons in range. Cards go onto the server as the sample archive rewritten to a new card id,
 * linked to a major/minor pair. The tests set the beacons in range through
 * BeaconManager.setBeaconsInRange and settle before each check.
 */
package mobi.valdalia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.database.DatabaseClient;
import com.evririo.android.library.database.SQLQuery;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.BcbPagerAdapter;
import mobi.valdalia.BeaconDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.beacon.lastseen.LastSeenBeaconsListFragment;
import mobi.valdalia.beacon.service.BeaconsMonitoringService;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {

    /**
     * Every beacon built here carries the app's business-card proximity UUID; only major and minor
     * differ between them.
     */
    private static final String UUID = BeaconProvider.BUSINESS_CARD_PROXIMITY_UUID;

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private ActivityController<PagerActivity> screen;
    private PagerActivity main;
    private ViewPager pager;

    @Before
    public void start() throws Exception {
        // The feature is set before the pager is built, so the screen starts with Bluetooth LE
        // reported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server = CloudServer.start(18089, "/bcb");
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
        // setup runs create, start and resume. The controller is kept in screen so tests can
        // pause, resume or replace the activity.
        screen = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(app)).setup();
        main = screen.get();
        pager = (ViewPager) main.findViewById(R.id.pager);
        TestSupport.settle();
    }

    @After
    public void stop() {
        screen.pause().stop().destroy();
        server.stop();
        // Empties the range so the next test starts with no beacon in range.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
    }

    @Test
    public void nearbyTabShowsTheCardsOfTheBeaconsInRange() throws Exception {
        // Two cards are linked to beacons 1.10 and 1.11, and only 1.10 is in range at first.
        server.linkBeacon(1, 10, server.addCard("near-1", card("near-1")));
        server.linkBeacon(1, 11, server.addCard("near-2", card("near-2")));
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(1, 10)));

        // The first visit to the nearby tab shows an info dialog. Confirming it records that it
        // was shown, and then an enable-Bluetooth request follows.
        pager.setCurrentItem(nearbyPosition());
        TestSupport.settle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.folder_predefined_nearby_cards_name), shadowOf(info).getTitle().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(PropertiesManager.nearbyDialogInfoShowed(app));

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request uses request code 108. A cancelled answer sends the pager back to the
        // my-cards tab.
        assertEquals(108, request.requestCode);
        bluetoothResult(request, Activity.RESULT_CANCELED);
        assertEquals(((BcbPagerAdapter<?>) pager.getAdapter()).myCardsPosition, pager.getCurrentItem());

        pager.setCurrentItem(nearbyPosition());
        TestSupport.settle();
        // This time the adapter reports Bluetooth enabled and the answer is OK, so the list fills
        // with the card of the one beacon in range.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetoothResult(shadowOf(main).getNextStartedActivityForResult(), Activity.RESULT_OK);
        BeaconListAdapter cards = cards();
        assertEquals(1, cards.getCount());
        assertEquals(server.cloudIdOf("near-1"), cards.getItem(0).getCloudId());

        // After a pause and resume, the list follows range changes. Both beacons give two cards;
        // when 1.10 leaves, its card stays listed but is no longer visible.
        screen.pause().resume();
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(1, 10), beacon(1, 11)));
        TestSupport.settle();
        assertEquals(2, cards.getCount());
        assertTrue(card(cards, "near-1").isVisible());
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(1, 11)));
        TestSupport.settle();
        assertFalse(card(cards, "near-1").isVisible());
        assertTrue(card(cards, "near-2").isVisible());
        // Both ranged beacons must have been stored in the beacon table.
        List<MajorMinor> stored = BeaconDAO.getInstance(app).getBeaconsList();
        assertTrue(stored.contains(new MajorMinor(1, 10)) && stored.contains(new MajorMinor(1, 11)));

        // Relinking 1.10 to a new card and refreshing replaces near-1 with near-3, so the count
        // stays at 2.
        server.linkBeacon(1, 10, server.addCard("near-3", card("near-3")));
        nearby().onRefresh();
        TestSupport.settle();
        assertEquals(2, cards.getCount());
        assertNull(card(cards, "near-1"));

        // With the monitoring service running as well, visibility still follows the range: both
        // cards show while both beacons are in, and neither shows once the range is empty.
        Robolectric.buildService(BeaconsMonitoringService.class).create().startCommand(0, 1);
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(1, 10), beacon(1, 11)));
        TestSupport.settle();
        assertTrue(card(cards, "near-3").isVisible() && card(cards, "near-2").isVisible());
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
        TestSupport.settle();
        assertFalse(card(cards, "near-3").isVisible() || card(cards, "near-2").isVisible());
    }

    @Test
    public void lastSeenTabShowsTheCardsOfTheBeaconsSeenInTwoDays() throws Exception {
        server.linkBeacon(2, 20, server.addCard("seen", card("seen")));
        server.linkBeacon(2, 21, server.addCard("seen-long-ago", card("seen-long-ago")));
        // Beacon 2.20 is stored with the current time. Beacon 2.21 is written directly with a
        // timestamp three days back, outside the two-day window, so only the first card may
        // appear.
        BeaconDAO.getInstance(app).insertOrReplaceBeacons(Arrays.asList(new MajorMinor(2, 20)));
        SQLQuery old = new SQLQuery("INSERT INTO beacons (major, minor, timestamp) VALUES (2, 21, [:t])");
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms.
        old.setLongValue("t", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        DatabaseClient.init(app).execute(old);

        pager.setCurrentItem(lastSeenPosition());
        TestSupport.settle();
        BeaconListAdapter cards = (BeaconListAdapter) ((ListView) lastSeen().getView().findViewById(R.id.stickyHeadersList)).getAdapter();
        assertNotNull(card(cards, "seen"));
        assertNull(card(cards, "seen-long-ago"));

        // a server that answers a bare JSON null still ends the loading when the tab is shown again
        server.stop();
        // The blank server takes over the same port after the stub stops, so the app's requests
        // get a 200 with the four bytes null.
        HttpServer blank = HttpServer.create(new InetSocketAddress(18089), 0);
        blank.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("null".getBytes("US-ASCII"));
            exchange.close();
        });
        blank.start();
        try {
            // Leaving and returning to the last-seen tab triggers a new load, which must end with
            // the progress view gone.
            pager.setCurrentItem(nearbyPosition());
            pager.setCurrentItem(lastSeenPosition());
            TestSupport.settle();
            assertEquals(View.GONE, lastSeen().getView().findViewById(R.id.progress).getVisibility());
        } finally {
            blank.stop(0);
        }
    }

    @Test
    public void cardFoundByBeaconIsSavedAsAContactWithinTheFreeLimit() throws Exception {
        server.linkBeacon(3, 30, server.addCard("found", card("found")));
        BeaconDAO.getInstance(app).insertOrReplaceBeacons(Arrays.asList(new MajorMinor(3, 30)));
        pager.setCurrentItem(lastSeenPosition());
        TestSupport.settle();
        ListView list = (ListView) lastSeen().getView().findViewById(R.id.stickyHeadersList);
        BeaconListAdapter cards = (BeaconListAdapter) list.getAdapter();
        // The found card's index in the adapter, used as the list position for item clicks.
        int position = cards.getItems().indexOf(card(cards, "found"));

        BcbDAO dao = BcbDAO.getInstance(app);
        // Saving finishes in the background, so the lookup is retried for up to ten settles. The
        // stored copy must be synced and must not be an owner card.
        save(list, position);
        ContactWrapper saved = null;
        for (int i = 0; i < 10 && (saved = dao.getContactByCardId("found")) == null; i++) {
            TestSupport.settle();
        }
        assertEquals("SYNCED", saved.getSyncStatus());
        assertFalse(saved.isOwner());

        // The saved card is removed, then copies under new card ids top the count from
        // getContactsCount(false) up to 30. For example, starting from 1 stored, the loop adds
        // copy-1 through copy-29.
        dao.deleteContact(saved);
        for (int i = dao.getContactsCount(false); i < 30; i++) {
            saved.setCardId("copy-" + i);
            dao.insertContact(saved, false, false);
        }
        // At the limit the save is refused: the contact ends up marked deleted, and a
        // buy-paid-version dialog is added as a child fragment of the last-seen tab.
        save(list, position);
        TestSupport.settle();
        assertTrue(dao.getContactByCardId("found").isDeletedSafe());
        boolean buyDialog = false;
        for (Fragment f : lastSeen().getChildFragmentManager().getFragments()) {
            buyDialog |= f instanceof PaymentHelper.BuyPaidVersionDialog;
        }
        assertTrue(buyDialog);
    }

    @Test
    public void monitoringNotifiesPerTheSettingAndOpensTheNearbyTab() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Monitoring is started once, and settings 0, 1 and 2 are then each checked by bringing a
        // beacon into range.
        Robolectric.buildService(BeaconsMonitoringService.class).create().startCommand(0, 1);
        TestSupport.settle();

        PropertiesManager.setBeaconNotificationProperty(app, 0);
        // Setting 0 gives no notification. Setting 1 notifies for beacon 4.41 while it is unknown
        // but not once it is stored. Setting 2 notifies even for the stored beacon.
        assertNull(enterAndGetNotification(notifications, beacon(4, 40)));
        PropertiesManager.setBeaconNotificationProperty(app, 1);
        assertNotNull(enterAndGetNotification(notifications, beacon(4, 41)));
        BeaconDAO.getInstance(app).insertOrReplaceBeacons(Arrays.asList(new MajorMinor(4, 41)));
        assertNull(enterAndGetNotification(notifications, beacon(4, 41)));
        PropertiesManager.setBeaconNotificationProperty(app, 2);
        android.app.Notification notification = enterAndGetNotification(notifications, beacon(4, 41));

        // The notification's tap intent, whether delivered to the running pager as a new intent or
        // used to start a fresh pager, must select the nearby tab.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        screen.newIntent(tap);
        assertEquals(nearbyPosition(), pager.getCurrentItem());
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(PagerActivity.class, tap).setup();
        assertEquals(nearbyPosition(), ((ViewPager) screen.get().findViewById(R.id.pager)).getCurrentItem());
        // Emptying the range must remove notification 1000.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
        TestSupport.settle();
        assertNull(shadowOf(notifications).getNotification(1000));
    }

    private android.app.Notification enterAndGetNotification(NotificationManager notifications, Beacon beacon) throws Exception {
        // The range is emptied first and notification 1000 is checked to be gone, so the
        // notification returned comes from this entry alone.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
        TestSupport.settle();
        assertNull(shadowOf(notifications).getNotification(1000));
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon));
        TestSupport.settle();
        return shadowOf(notifications).getNotification(1000);
    }

    /** Taps the card, picks "save" and confirms. */
    private void save(ListView list, int position) throws Exception {
        // Each click opens the next dialog, so the latest alert dialog is fetched again after
        // every step.
        list.performItemClick(null, position, 0);
        ((com.evririo.android.library.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    /**
     * The result is delivered between pause and resume, as on a device where the request screen
     * covers the activity. The settle then runs the work it triggers.
     */
    private void bluetoothResult(ShadowActivity.IntentForResult request, int result) throws Exception {
        screen.pause();
        shadowOf(main).receiveResult(request.intent, result, null);
        screen.resume();
        TestSupport.settle();
    }

    private int nearbyPosition() {
        return ((BcbPagerAdapter<?>) pager.getAdapter()).getNearbyFolderPosition();
    }

    private int lastSeenPosition() {
        // The last-seen tab sits directly before the nearby tab in the pager.
        return nearbyPosition() - 1;
    }

    private BeaconListFragment nearby() {
        return fragment(BeaconListFragment.class);
    }

    private LastSeenBeaconsListFragment lastSeen() {
        return fragment(LastSeenBeaconsListFragment.class);
    }

    /**
     * Returns the first of the activity's fragments that has the given type, and fails the test if
     * none does.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private BeaconListAdapter cards() {
        return (BeaconListAdapter) ((ListView) nearby().getView().findViewById(R.id.stickyHeadersList)).getAdapter();
    }

    /**
     * Matches on the cloud id the server gave the external id. It returns null when the card is
     * not listed, which the tests use to check absence.
     */
    private BusinessCardWrapper card(BeaconListAdapter cards, String externalId) {
        for (BusinessCardWrapper c : cards.getItems()) {
            if (c.getCloudId().equals(server.cloudIdOf(externalId))) {
                return c;
            }
        }
        return null;
    }

    private static Beacon beacon(int major, int minor) {
        return new Beacon(UUID, "beacon " + major + "." + minor, major, minor, -60, -70);
    }

    /** The sample card's archive under another card id. */
    static byte[] card(String cardId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies each entry of the sample archive, replacing the sample card id with the given one
        // wherever it appears. ISO-8859-1 maps each byte to one char and back, so entry bytes pass
        // through the string replace unchanged except where the id occurs.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("src/main/assets/bcb_sample_card_temp.bc"));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    entry.write(buffer, 0, n);
                }
                // Each new entry is built from the name alone, so no size or CRC from the old
                // entry is carried over to clash with the rewritten content.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(new String(entry.toByteArray(), "ISO-8859-1")
                        .replace("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876", cardId).getBytes("ISO-8859-1"));
            }
        }
        return bytes.toByteArray();
    }
}
