/*
 * Robolectric tests of push messaging: registration of the device with the cloud server, and what
 * a received push shows and opens. Before each test the device's ANDROID_ID is set, a CloudServer
 * is started and PagerActivity is built. stop() tears these down and resets Billing. push() sends
 * a GCM receive broadcast carrying JSON and returns the notification it produced, after checking
 * its text. opened() gives the intent that tapping that notification would start.
 */
package mobi.valdalia.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.Billing;
import com.evririo.android.library.content.PropertiesManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.SplashscreenActivity;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.LoginActivity;
import mobi.valdalia.cloud.MyAccountActivity;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.push.PushMessageActivity;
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
public class PushJobsTest {

    private static final String DEVICE = "device-1";
    private static final String SAMPLE = "j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private ActivityController<PagerActivity> main;

    @Before
    public void start() throws Exception {
        // Set before the app starts so the id it reports matches DEVICE, the key every
        // server.device(DEVICE) lookup below uses.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        server = CloudServer.start(18089, "/bcb");
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
        TestSupport.settle();
        // Built only after the server is up, so whatever the screen sends at start reaches it.
        main = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(app)).setup();
        TestSupport.settle();
    }

    @After
    public void stop() {
        // The lifecycle steps run in order, so the activity is destroyed before the server stops.
        main.pause().stop().destroy();
        server.stop();
        Billing.reset();
    }

    @Test
    public void theDeviceRegistersWithTheGcmTokenAndFollowsTheUser() throws Exception {
        // Registration already happened during start(): the token is stored locally and on the
        // server, with no user attached yet.
        assertEquals(GoogleCloudMessaging.STAND_IN_TOKEN, PropertiesManager.getRegistrationId(app));
        assertEquals(GoogleCloudMessaging.STAND_IN_TOKEN, server.device(DEVICE).get("token"));
        assertNull(server.device(DEVICE).get("userId"));

        Activity create = TestSupport.launch(CreateAccountActivity.prepareIntent(app, false));
        ((EditText) create.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) create.findViewById(R.id.password)).setText("secret");
        ((CheckBox) create.findViewById(R.id.terms_check_box)).setChecked(true);
        Billing.payNextPurchase();
        create.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        // The owner id saved at account creation is the user id the server must now hold for this
        // device.
        String userId = Long.toString(PropertiesManager.getOwnerId(app));
        assertEquals(userId, server.device(DEVICE).get("userId"));

        TestSupport.launch(MyAccountActivity.prepareIntent(app)).findViewById(R.id.logout).performClick();
        TestSupport.settle();
        // Logging out detaches the user from the device on the server.
        assertNull(server.device(DEVICE).get("userId"));

        Activity login = TestSupport.launch(LoginActivity.prepareIntent(app, false));
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login).performClick();
        TestSupport.settle();
        // Logging in again reattaches the same user id, and the token is unchanged.
        assertEquals(userId, server.device(DEVICE).get("userId"));
        assertEquals(GoogleCloudMessaging.STAND_IN_TOKEN, server.device(DEVICE).get("token"));
    }

    @Test
    public void aPushShowsANotificationThatOpensWhatItNames() throws Exception {
        // A userMessage push with an externalId opens PushMessageActivity, and its image leads to
        // card details for that id.
        Intent message = opened(push("{\"userMessage\":1,\"externalId\":\"" + SAMPLE + "\",\"aps\":{\"alert\":\"Hello\"}}", "Hello"));
        assertEquals(PushMessageActivity.class.getName(), message.getComponent().getClassName());
        Activity screen = TestSupport.launch(message);
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        screen.findViewById(R.id.image).performClick();
        Intent details = TestSupport.nextStarted();
        assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(SAMPLE, ((ContactWrapper) details.getSerializableExtra("contact")).getCardId());

        assertEquals("market://details?id=mobi.other", opened(push("{\"application\":\"mobi.other\",\"aps\":{\"alert\":\"Try it\"}}", "Try it")).getDataString());

        // For a cloudId push the card is first put on the server; opening the notification leads
        // to the card as stored locally, with the company from the asset file.
        String cloudId = server.addCard("pushed", TestSupport.asset("bcb_sample_card_temp.bc"));
        Intent card = opened(push("{\"cloudId\":\"" + cloudId + "\",\"aps\":{\"alert\":\"New card\"}}", "New card"));
        assertEquals(CardDetailsActivity.class.getName(), card.getComponent().getClassName());
        TestSupport.launch(card);
        // Launching the card intent starts another activity whose contact extra carries the stored
        // contact's id.
        ContactWrapper stored = (ContactWrapper) TestSupport.nextStarted().getSerializableExtra("contact");
        assertEquals("Sample Company", BcbDAO.getInstance(app).getContactById(stored.getContactId()).getCompanyName());

        // A push with only an alert, or text that is not JSON, opens the splash screen; for text
        // that is not JSON the notification shows the app name.
        Intent other = opened(push("{\"aps\":{\"alert\":\"News\"}}", "News"));
        assertEquals(SplashscreenActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(SplashscreenActivity.class.getName(), opened(push("not json", app.getString(R.string.app_name))).getComponent().getClassName());
    }

    private Notification push(String json, String text) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first so that get(0) below can only be the notification made by this broadcast.
        notifications.cancelAll();
        // Sent as the GCM receive broadcast addressed to this package, with the JSON in the
        // message extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", json));
        // Runs the main looper's queued work so the receiver and anything it posts finish before
        // notifications are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        return notification;
    }

    private static Intent opened(Notification notification) {
        // The saved intent is the one the notification's PendingIntent starts when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
