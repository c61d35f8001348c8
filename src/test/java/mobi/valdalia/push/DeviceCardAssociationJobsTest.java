/*
 * Robolectric test that cards received and deleted are reported to the cloud server as device
 * associations, in order, and that events stored offline go out later. Events are read from
 * PushesDAO by state: READY_TO_SEND while pending, SENT once delivered. server.deviceCards(DEVICE)
 * shows the outcome. start() sets the ANDROID_ID and starts the server before any activity exists.
 */
package mobi.valdalia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.push.model.BusinessCardEventWrapper;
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
public class DeviceCardAssociationJobsTest {

    private static final String DEVICE = "device-1";
    private static final String SAMPLE = "j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private ActivityController<PagerActivity> main;

    @Before
    public void start() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        server = CloudServer.start(18089, "/bcb");
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
    }

    @After
    public void stop() {
        // main is assigned only inside the test, so this teardown needs the test to have reached
        // that line.
        main.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void receivedAndDeletedCardsAreAssociatedWithTheDeviceInOrder() throws Exception {
        // Before the main screen exists, a received-card event already waits to be sent.
        TestSupport.settle();
        assertEquals(BusinessCardEventWrapper.EVENT_TYPE_RECEIVED_CARD, events("READY_TO_SEND").get(0).getEventType());
        main = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(app)).setup();
        TestSupport.settle();
        // After the screen is built and recreated, the server lists only SAMPLE and no event
        // waits.
        main.recreate();
        TestSupport.settle();
        assertEquals(Collections.singleton(SAMPLE), server.deviceCards(DEVICE));
        assertTrue(events("READY_TO_SEND").isEmpty());

        BcbDAO dao = BcbDAO.getInstance(app);
        ContactWrapper card = dao.getContactByCardId(SAMPLE);
        dao.deleteContact(card);
        TestSupport.settle();
        assertTrue(server.deviceCards(DEVICE).isEmpty());
        // Two events are SENT by now: the earlier received-card event and this deletion's.
        assertEquals(2, events("SENT").size());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the insert and delete below each leave an event waiting, giving
        // 2 READY_TO_SEND.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dao.insertContact(card, false);
        TestSupport.settle();
        dao.deleteContact(dao.getContactByCardId(SAMPLE));
        TestSupport.settle();
        assertEquals(2, events("READY_TO_SEND").size());

        // Restoring the saved network and recreating the screen sends both; as the card was added
        // and then removed, the server ends with no card for the device.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.recreate();
        TestSupport.settle();
        assertTrue(events("READY_TO_SEND").isEmpty());
        assertTrue(server.deviceCards(DEVICE).isEmpty());
    }

    private List<BusinessCardEventWrapper> events(String state) {
        return PushesDAO.getInstance(app).selectBusinessCardEventsByState(state);
    }
}
