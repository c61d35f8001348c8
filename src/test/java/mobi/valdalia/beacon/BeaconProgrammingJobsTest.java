/*
 * Robolectric tests that drive the app's beacon features through its screens: writing a card onto
 * a nearby beacon from the card details share list, and listing the beacons linked to an account
 * in settings, closest first, then writing a broadcast power to one. Beacons in range are set
 * through the static BeaconManager.setBeaconsInRange, and each test then settles the main looper
 * so scans and dialogs catch up. Every test runs between start, which reports Bluetooth LE as
 * present and enabled and starts a stub cloud server, and stop, which stops that server and
 * empties the in-range list.
 */
package mobi.valdalia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.cloud.model.BroadcastingPower;

import java.util.Arrays;
import java.util.Collections;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cards.CardDetailsFragment;
import mobi.valdalia.cards.CardDetailsJobsTest;
import mobi.valdalia.cards.ShareType;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.settings.SettingsBeaconsActivity;
import mobi.valdalia.settings.SettingsBeaconsAdapter;
import mobi.valdalia.stubserver.CloudServer;

import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class BeaconProgrammingJobsTest {

    /**
     * Every beacon built in these tests carries this UUID, the one BeaconProvider names for
     * business cards.
     */
    private static final String UUID = BeaconProvider.BUSINESS_CARD_PROXIMITY_UUID;

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void start() throws Exception {
        // The feature flag and the enabled adapter are both set before any screen opens, so code
        // that checks either one finds a device able to scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new server is started for each test and stopped in stop, so cards and beacon links
        // added by one test do not reach the next.
        server = CloudServer.start(18089, "/bcb");
    }

    @After
    public void stop() {
        server.stop();
        // The in-range list is static, so it is cleared here; otherwise beacons from one test
        // would still be visible to the next.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
    }

    @Test
    public void cardIsWrittenOnANearbyBeacon() throws Exception {
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
        // This card id is the sample card the app stores on its first run, so no card has to be
        // created first.
        Intent intent = CardDetailsActivity.prepareIntent(app, BcbDAO.getInstance(app).getContactByCardId(
                "j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876"), true, CardDetailsSource.Value.CARDS_LIST_NORMAL);
        CardDetailsActivity screen = TestSupport.launch(intent);
        CardDetailsJobsTest.share(screen, ShareType.SAVE_B);
        CardDetailsFragment details = fragment(screen.getSupportFragmentManager(), CardDetailsFragment.class);
        // The beacon saver is a child of the details fragment, not of the activity, so it is
        // looked up in the fragment's child manager.
        BeaconSaverDialogFragment saver = fragment(details.getChildFragmentManager(), BeaconSaverDialogFragment.class);

        // The sixth constructor value is what the row's second line shows ("-75" below); the next
        // test shows it also ranks closeness.
        Beacon office = new Beacon(UUID, "Office", 7, 7, -60, -75);
        BeaconManager.setBeaconsInRange(Arrays.asList(office));
        TestSupport.settle();
        ListView list = ((AlertDialog) saver.getDialog()).getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Office", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("-75", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        TestSupport.settle();
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SUCCESS", shadowOf(result).getMessage().toString());
        // Writing the card changes the beacon's major and minor from 7 and 7 to 1 and 10, so the
        // assertions check the object the fake manager holds.
        assertEquals(1, office.getMajor());
        assertEquals(10, office.getMinor());
        result.dismiss();
        TestSupport.settle();
        // Dismissing the result dialog also removes the saver fragment.
        assertFalse(saver.isAdded());
    }

    @Test
    public void accountBeaconsAreListedClosestFirstAndTheirPowerIsWritten() throws Exception {
        SettingsBeaconsActivity screen = TestSupport.launch(SettingsBeaconsActivity.prepareIntent(app));
        // Without a login the settings screen only shows a login-required dialog, and dismissing
        // it finishes the screen.
        AlertDialog loginRequired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_required), shadowOf(loginRequired).getMessage().toString());
        loginRequired.dismiss();
        TestSupport.settle();
        assertTrue(screen.isFinishing());

        TestSupport.registerPaid("email", "ola@example.com", "password", "secret");
        // Links three beacons, major 5 with minors 1 to 3, to the account, each with its own card
        // on the server.
        for (int minor = 1; minor <= 3; minor++) {
            server.linkBeacon("ola@example.com", 5, minor, server.addCard("b" + minor, BeaconJobsTest.card("b" + minor)));
        }
        screen = TestSupport.launch(SettingsBeaconsActivity.prepareIntent(app));
        Beacon far = new Beacon(UUID, "far", 5, 1, -60, -90);
        Beacon closest = new Beacon(UUID, "closest", 5, 2, -60, -50);
        BeaconManager.setBeaconsInRange(Arrays.asList(far, closest));
        TestSupport.settle();
        StickyListHeadersListView list = (StickyListHeadersListView) screen.findViewById(R.id.stickyHeadersList);
        SettingsBeaconsAdapter beacons = (SettingsBeaconsAdapter) list.getAdapter();
        // Worked order: minor 2 (-50) comes before minor 1 (-90) because it is closer, and minor
        // 3, linked but not in range, comes last.
        assertEquals(Arrays.asList(new MajorMinor(5, 2), new MajorMinor(5, 1), new MajorMinor(5, 3)), beacons.getItems());
        assertEquals(app.getString(R.string.beacons_header_closest),
                ((TextView) beacons.getHeaderView(0, null, list).findViewById(R.id.text)).getText().toString());

        // Row 0 is minor 2, the `closest` beacon, so the power chosen below is written to that
        // object.
        beacons.getView(0, null, list).findViewById(R.id.beacon_configure).performClick();
        TestSupport.settle();
        AlertDialog power = ShadowAlertDialog.getLatestAlertDialog();
        // Picking position 7, counted from zero, selects the eighth entry, which is why LEVEL_8 is
        // expected.
        power.getListView().performItemClick(null, 7, 7);
        power.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(BroadcastingPower.LEVEL_8, closest.getBroadcastingPower());
    }

    /**
     * Returns the first fragment in the manager that is an instance of the given type; if none is,
     * the test fails with an AssertionError naming the type.
     */
    private static <T extends Fragment> T fragment(FragmentManager fragments, Class<T> type) {
        for (Fragment f : fragments.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
