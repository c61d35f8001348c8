/*
 * Drives the cloud features through the app's own screens and services under Robolectric: account
 * creation and login against a local CloudServer, store purchases whose outcome Billing sets, the
 * account screen, terms pages served by the server, and card sync. setUp clears the singletons,
 * fixes the device id and starts the server. tearDown stops the server and resets Billing, so each
 * test starts from the same state. Screens are opened with TestSupport.launch and driven by
 * clicks, most followed by TestSupport.settle before the asserts. Sync runs by hand: main or
 * syncAgain binds a fresh service instance, and runSync hands that instance the intent the app
 * started.
 */
package mobi.valdalia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.Billing;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.security.Sha1Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cards.CardsListFragment;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric runs the Android code on the JVM and gives each test a fresh Application, which the
 * app field holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Card id the tests expect to find in the local store before any login, as the check before
     * the login click shows. Cards are looked up by this id both locally and, through cloudIdOf,
     * on the server.
     */
    private static final String SAMPLE = "j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876";
    /**
     * Started in setUp on port 18089 under /bcb. Tests seed it with accounts, folders, content and
     * cards, and inspect its device records and cloud ids.
     */
    private CloudServer server;
    /**
     * Set by bindSyncService and read by runSync, so a sync can run only after main or syncAgain
     * has bound an instance.
     */
    private SyncBusinessCardsIntentService syncService;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before the device id is written and before the server starts, so the app's
        // singletons are reached anew in each test.
        TestSupport.forgetSingletons();
        // The app reports this ANDROID_ID to the server. The account screen test reads the
        // server's record for "device-1" and sees its userId set before logout and cleared after
        // it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The terms page test expects the same port in the WebView's base URL, so the app's server
        // address must point here.
        server = CloudServer.start(18089, "/bcb");
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next setUp, and Billing.reset drops any
        // payment still queued by payNextPurchase.
        server.stop();
        Billing.reset();
    }

    @Test
    public void createAccountWithEmailPaysThenRegistersAndLogsIn() throws Exception {
        // No payment is queued yet, so the first click fails at the store and the user stays
        // logged out.
        Activity activity = createAccountScreen("ann@example.com");
        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.in_app_billing_purchase_failed), message());
        assertFalse(PropertiesManager.isLoggedIn(app));

        // With a payment queued, the same click now registers, logs in and opens the main screen.
        Billing.payNextPurchase();
        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertTrue(PropertiesManager.isLoggedIn(app));
        assertTrue(PropertiesManager.isSubscriptionActive(app));
        // A nonzero default account id shows that the account the server created was stored in the
        // local properties.
        assertNotEquals(0L, PropertiesManager.getDefaultAccountId(app));
        assertStarted(PagerActivity.class);
    }

    @Test
    public void createAccountTakesAnEmailWhoseDomainHasAHyphen() throws Exception {
        // The e-mail check must accept a hyphen in the domain part. Otherwise registration
        // proceeds as in the test above.
        Activity activity = createAccountScreen("ann@my-company.com");
        Billing.payNextPurchase();
        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertTrue(PropertiesManager.isLoggedIn(app));
    }

    @Test
    public void createAccountWithGoogleFacebookOrLinkedInOrWithoutPayment() throws Exception {
        // Each social sign-in button starts from the same state: Billing is reset with one payment
        // queued, and the user is logged out.
        for (int button : new int[]{R.id.google_sign_in_button, R.id.facebook_login_button, R.id.linked_in_login_button}) {
            Billing.reset();
            Billing.payNextPurchase();
            PropertiesManager.setLoggedIn(app, false);
            // This is the same create-screen variant createAccountScreen opens. The terms box is
            // ticked before the button is pressed.
            Activity activity = TestSupport.launch(CreateAccountActivity.prepareIntent(app, true));
            ((CheckBox) activity.findViewById(R.id.terms_check_box)).setChecked(true);
            activity.findViewById(button).performClick();
            // The button starts a sign-in screen for a result. The test answers it with RESULT_OK
            // and an empty Intent, which the app accepts as a finished social sign-in.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
            TestSupport.settle();
            assertTrue(PropertiesManager.isLoggedIn(app));
            assertTrue(PropertiesManager.isSocialUserLoggedIn(app));
            assertStarted(PagerActivity.class);
        }
        // Creating without payment needs no ticked terms box and no settle: the main screen starts
        // and the create screen finishes at once.
        Activity activity = TestSupport.launch(CreateAccountActivity.prepareIntent(app, true));
        activity.findViewById(R.id.create_without_payment).performClick();
        assertStarted(PagerActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithEmailWarnsAboutThePreviousUsersData() throws Exception {
        registerAnn();
        // A different last logged user, together with a nonzero sync date, is what makes the login
        // warn that the local cards will be deleted.
        PropertiesManager.setLastLoggedUserLogin(app, "bob@example.com");
        PropertiesManager.setLastSyncDate(app, 5);
        Activity activity = TestSupport.launch(LoginActivity.prepareIntent(app, false));
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");

        // The sample card exists before the login, so its absence after the confirmation comes
        // from the wipe the warning announced.
        assertNotEquals(null, BcbDAO.getInstance(app).getContactByCardId(SAMPLE));
        activity.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.cloud_sync_contacts_delete_warning_message), message());
        // Confirming the warning continues the login. The asserts then show the sync date reset to
        // 0 and the cards removed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, PropertiesManager.getLastSyncDate(app));
        assertEquals(null, BcbDAO.getInstance(app).getContactByCardId(SAMPLE));
        assertTrue(PropertiesManager.isLoggedIn(app));
        assertNotEquals("secret", PropertiesManager.getPassword(app)); // kept only as the login sends it
        assertTrue(PropertiesManager.isSubscriptionActive(app));
        assertNotEquals(0L, PropertiesManager.getDefaultAccountId(app));
        assertStarted(PagerActivity.class);
    }

    @Test
    public void loginWithGoogleFacebookAndLinkedIn() throws Exception {
        // Each pair holds the socialType sent to the server and the part used to build that user's
        // socialId. The buttons below follow the same order, so index i links a login to its
        // button.
        String[][] logins = {{"GOOGLE", "google"}, {"FACEBOOK", "facebook"}, {"LINKEDIN", "linkedin"}};
        int[] buttons = {R.id.google_sign_in_button, R.id.facebook_login_button, R.id.linked_in_login_button};
        for (int i = 0; i < 3; i++) {
            // registerPaid takes key and value pairs, here socialType, socialId and token, and
            // seeds the server with a paid social user.
            TestSupport.registerPaid("socialType", logins[i][0], "socialId", "stand-in-" + logins[i][1] + "-id", "token", "t");
            // The last user login is cleared and the user logged out before each button, so all
            // three begin from the same state.
            PropertiesManager.setLastLoggedUserLogin(app, "");
            PropertiesManager.setLoggedIn(app, false);
            Activity activity = TestSupport.launch(LoginActivity.prepareIntent(app, false));
            activity.findViewById(buttons[i]).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
            TestSupport.settle();
            assertTrue(PropertiesManager.isLoggedIn(app));
            assertTrue(PropertiesManager.isSocialUserLoggedIn(app));
            assertStarted(PagerActivity.class);
        }
    }

    @Test
    public void loginWithSeveralAccountsAsksForTheSyncAccountAndACardsAccountChangesOnTheServer() throws Exception {
        registerAnn();
        // addEmployee returns the company account's id. With a personal and a company account, the
        // login asks which account to sync.
        long company = server.addEmployee("ann@example.com", null, "Acme");
        login("ann@example.com", "secret");
        // Spinner position 1 is the company account in this dialog, as the next assertion shows.
        choose(ShadowAlertDialog.getLatestAlertDialog(), 1);
        assertEquals(company, PropertiesManager.getDefaultAccountId(app));
        assertStarted(PagerActivity.class);
        // main opens the main screen, which starts a sync after the login. runSync performs that
        // sync, after which the server holds the card under the company account.
        main();
        runSync();
        assertEquals(company, (long) CloudDAO.getInstance(app).syncBusinessCards(0).getNewAndUpdatedCards().get(0).getAccountId());

        ContactWrapper sample = BcbDAO.getInstance(app).getContactByCardId(SAMPLE);
        Activity details = TestSupport.launch(CardDetailsActivity.prepareIntent(app, sample, true, CardDetailsSource.Value.CARDS_LIST_NORMAL));
        details.findViewById(R.id.sync_status_button).performClick();
        TestSupport.settle();
        // Position 0 of the details screen's account dialog is the personal account.
        choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        long personal = AccountsSingleton.INSTANCE.getPersonalAccount().getAccountId();
        assertEquals(personal, (long) BcbDAO.getInstance(app).getContactByCardId(SAMPLE).getAccountId());
        // No sync runs between the choice and the next query, so the account change reached the
        // server directly from the details screen.
        server.endSessions();
        assertEquals(personal, (long) CloudDAO.getInstance(app).syncBusinessCards(0).getNewAndUpdatedCards().get(0).getAccountId());
    }

    @Test
    public void myAccountAddsAPersonalAccountCancelsAndLogsOut() throws Exception {
        registerAnn();
        // This second user is a company employee, seeded with the password in hashed form. The app
        // below is given only the plain password.
        server.addEmployee("bob@example.com", hash("bob@example.com", "pw"), "Acme");
        PropertiesManager.setEmail(app, "bob@example.com");
        PropertiesManager.setPassword(app, "pw");
        PropertiesManager.setLoggedIn(app, true);
        server.endSessions();
        Activity activity = TestSupport.launch(MyAccountActivity.prepareIntent(app));
        // The first row of the account list shows the name of the company the employee belongs to.
        assertEquals("Acme", ((TextView) ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getView(0, null, null)).getText());

        // The first click is refused with the already-paid-from-this-device message. After Billing
        // is reset with a payment queued, the click on a relaunched screen goes through.
        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.bcb_cloud_subscription_already_paid_from_this_device), message());
        Billing.reset();
        Billing.payNextPurchase();
        activity = TestSupport.launch(MyAccountActivity.prepareIntent(app));
        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertTrue(PropertiesManager.isSubscriptionActive(app));
        assertTrue(activity.findViewById(R.id.personal_account_data).isShown());
        // Both dates are expected 30 days ahead in dd.MM.yyyy form. 30L*24*3600*1000 is
        // 2,592,000,000 ms, beyond the int range, so the leading long literal keeps the product
        // from overflowing.
        String paidUntil = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        assertEquals(paidUntil, ((TextView) activity.findViewById(R.id.valid_to_date)).getText());
        assertEquals(paidUntil, ((TextView) activity.findViewById(R.id.next_payment_date)).getText());

        activity.findViewById(R.id.cancel_subscription).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("market://details?id=" + app.getPackageName(), TestSupport.nextStarted().getDataString());

        // The server's record for this device holds a user before logout and none after it, so
        // logout also unlinks the device on the server.
        assertNotEquals(null, server.device("device-1").get("userId"));
        activity.findViewById(R.id.logout).performClick();
        TestSupport.settle();
        assertFalse(PropertiesManager.isLoggedIn(app));
        assertFalse(PropertiesManager.isSubscriptionActive(app));
        assertEquals(null, server.device("device-1").get("userId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsAndPrivacyPagesComeFromTheServerAndCloudInfoLeadsToCreateAccount() throws Exception {
        // Seeds the two pages the create screen links to, each a title and an HTML body.
        server.putContent(8, "Terms", "<p>Be kind</p>");
        server.putContent(9, "Privacy", "<p>We keep little</p>");
        Activity create = TestSupport.launch(CreateAccountActivity.prepareIntent(app, false));
        create.findViewById(R.id.privacy_policy_button).performClick();
        // The privacy intent is taken off first and launched only at the end, so the terms intent
        // is the next one after the second click.
        Intent privacy = TestSupport.nextStarted();
        create.findViewById(R.id.terms_button).performClick();
        Activity terms = TestSupport.launch(TestSupport.nextStarted());
        assertEquals("Terms", terms.getTitle());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        // The page is loaded with the local server as its base URL, and its HTML holds the title
        // as an h2 followed by the body.
        assertEquals("http://127.0.0.1:18089", page.baseUrl);
        assertTrue(page.data.contains("<h2>Terms</h2><p>Be kind</p>"));
        assertEquals("Privacy", TestSupport.launch(privacy).getTitle());

        Activity info = TestSupport.launch(CloudInfoActivity.prepareIntent(app));
        // The price text is the info string followed by "$1.99/" and the month string.
        assertEquals(app.getString(R.string.bcb_cloud_info_1) + "$1.99/" + app.getString(R.string.month),
                ((TextView) info.findViewById(R.id.bcb_cloud_info1)).getText().toString());
        info.findViewById(R.id.create_account).performClick();
        assertStarted(CreateAccountActivity.class);
    }

    @Test
    public void syncUploadsTheChangedCardsAndDownloadsTheAccountsCards() throws Exception {
        registerAnn();
        login("ann@example.com", "secret");
        ContactWrapper sample = BcbDAO.getInstance(app).getContactByCardId(SAMPLE);
        // Right after the login, the sample card already belongs to the default account.
        assertEquals(PropertiesManager.getDefaultAccountId(app), (long) sample.getAccountId());

        Activity main = main();
        // Consumes the sync that main started after the login. The server gives the card a cloud
        // id, which is stored locally with status SYNCED.
        runSync();
        String cloudId = server.cloudIdOf(SAMPLE);
        assertEquals(cloudId, BcbDAO.getInstance(app).getContactByCardId(SAMPLE).getCloudId());
        assertEquals("SYNCED", BcbDAO.getInstance(app).getContactByCardId(SAMPLE).getSyncStatus());
        // sync_info shows the last sync time, formatted as dd-MM-yyyy HH:mm, through the
        // last_sync_ format string.
        assertEquals(app.getString(R.string.last_sync_, new SimpleDateFormat("dd-MM-yyyy HH:mm").format(PropertiesManager.getLastSyncDate(app))),
                ((TextView) main.findViewById(R.id.sync_info)).getText().toString());

        // Adds a server folder that holds the card, then wipes the local cards and sets the sync
        // date back to 0. The next sync must therefore rebuild the card, its archive file and the
        // folder from the server alone.
        server.addFolder("ann@example.com", "Fair", cloudId);
        BcbDAO.getInstance(app).clearContactTable();
        PropertiesManager.setLastSyncDate(app, 0);
        syncAgain(main);
        ContactWrapper back = BcbDAO.getInstance(app).getContactByCloudId(cloudId);
        assertEquals("Alex Sample", back.getUserNameAndSurname());
        assertEquals("SYNCED", back.getSyncStatus());
        assertTrue(new File(BcbApplication.getNewBusinessCardsDirectory(app), back.getArchiveUrl()).isFile());
        // The folder added on the server comes last in the local folder list.
        assertEquals("Fair", CloudDAO.getInstance(app).selectFolders().get(CloudDAO.getInstance(app).selectFolders().size() - 1).getName());

        // Deleting the card locally and syncing removes it from the server too, so a full server
        // query returns no cards.
        BcbDAO.getInstance(app).deleteContact(back);
        syncAgain(main);
        assertTrue(CloudDAO.getInstance(app).syncBusinessCards(0).getNewAndUpdatedCards().isEmpty());
    }

    @Test
    public void syncKeepsToWifiMarksConflictsAndRemovesCardsDeletedElsewhere() throws Exception {
        registerAnn();
        login("ann@example.com", "secret");
        Activity main = main();
        runSync();
        BcbDAO dao = BcbDAO.getInstance(app);
        ContactWrapper sample = dao.getContactByCardId(SAMPLE);
        // Makes the card owned, with local changes and an update date 1 ms older than it had. The
        // next sync that actually runs then marks it CONFLICT.
        sample.setOwner(true);
        sample.setUpdateDate(sample.getUpdateDate() - 1);
        sample.setLocalChanges(true);
        dao.insertOrReplaceContact(sample);

        // With wifi-only set, the sync leaves the status at SYNCED under the test's network. Only
        // after the setting is cleared does the conflict show.
        PropertiesManager.setSyncOnWifiOnly(app, true);
        syncAgain(main);
        assertEquals("SYNCED", dao.getContactByCardId(SAMPLE).getSyncStatus());
        PropertiesManager.setSyncOnWifiOnly(app, false);
        syncAgain(main);
        assertEquals("CONFLICT", dao.getContactByCardId(SAMPLE).getSyncStatus());

        // Deletes the card on the server directly. The next sync then marks the local copy
        // deleted.
        CloudDAO.getInstance(app).deleteBusinessCard(sample.getCloudId());
        syncAgain(main);
        assertTrue(dao.getContactByCardId(SAMPLE).isDeletedSafe());
    }

    @Test
    public void syncWhileLoggedOutRefreshesTheCardsReceivedOnThisDevice() throws Exception {
        // No one is logged in here, so only the sync button below starts a sync.
        Activity main = main();
        // A card received on this device, with no cloud id. The server then gets an archive for
        // the same card id that carries a different name.
        ContactWrapper received = new ContactWrapper();
        received.setCardId("card-2");
        received.setDirectoryUrl("card-2");
        received.setCardBitmapUrl("card-2/bitmap");
        received.setUserName("Bob");
        received.setUpdateDate(1L);
        BcbDAO.getInstance(app).insertContact(received, false);
        TestSupport.settle();
        server.addCard("card-2", card("card-2", "Robert"));

        syncAgain(main);
        // The logged-out sync replaced the local name with the one in the server's archive.
        assertEquals("Robert", BcbDAO.getInstance(app).getContactByCardId("card-2").getUserName());
    }

    // The list shows its new-card tile only without cards, so no tap reaches this purchase: the tile's callback is called.
    @Test
    public void buyingTheCloudFromTheCardsListStaysUnpaidUntilTheStorePays() throws Exception {
        PropertiesManager.setLoggedIn(app, true);
        TestSupport.settle();
        BcbDAO dao = BcbDAO.getInstance(app);
        ContactWrapper own = dao.getContactByCardId(SAMPLE);
        own.setOwner(true);
        dao.insertOrReplaceContact(own);
        FragmentActivity main = (FragmentActivity) main();
        CardsListFragment cards = null;
        // Keeps the last CardsListFragment among the main screen's fragments. cards stays null if
        // there is none.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            cards = fragment instanceof CardsListFragment ? (CardsListFragment) fragment : cards;
        }

        // Calls the tile's callback with the placeholder contact id, as a tap on the new-card tile
        // would. With no payment queued, the store refuses the purchase.
        cards.onCardClick(0, (int) CardsListFragment.PLACEHOLDER_CONTACT_ID);
        TestSupport.settle();
        assertEquals(app.getString(R.string.in_app_billing_purchase_failed), message());
        assertFalse(PropertiesManager.isSubscriptionActive(app));
        Billing.payNextPurchase();
        cards.onCardClick(0, (int) CardsListFragment.PLACEHOLDER_CONTACT_ID);
        TestSupport.settle();
        assertTrue(PropertiesManager.isSubscriptionActive(app));
        assertStarted(PagerActivity.class);
    }

    // Picks the spinner's account in an account dialog and confirms.
    /** The create-account screen filled in with this e-mail, a password and the accepted terms. */
    private Activity createAccountScreen(String email) throws Exception {
        // Same create-screen variant as the social sign-in test. The fields are filled, but
        // nothing is clicked.
        Activity activity = TestSupport.launch(CreateAccountActivity.prepareIntent(app, true));
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        ((CheckBox) activity.findViewById(R.id.terms_check_box)).setChecked(true);
        return activity;
    }

    /**
     * position indexes the spinner's accounts. The tests use 1 for the company account after login
     * and 0 for the personal account on the details screen.
     */
    private static void choose(AlertDialog dialog, int position) throws Exception {
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(position);
        TestSupport.settle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    // Logs in on the login screen.
    private void login(String email, String password) throws Exception {
        Activity activity = TestSupport.launch(LoginActivity.prepareIntent(app, false));
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Only the plain password is typed. The server was seeded with the hash form built by
        // hash.
        activity.findViewById(R.id.login).performClick();
        TestSupport.settle();
    }

    // The main screen, bound to the sync service; after a login it starts a sync.
    private Activity main() throws Exception {
        // Binding before the launch lets the sync the main screen starts after a login reach
        // syncService.
        bindSyncService();
        return TestSupport.launch(PagerActivity.prepareIntent(app));
    }

    // The main screen's sync button.
    private void syncAgain(Activity main) throws Exception {
        // Each call binds a fresh service instance and stores it in syncService, so runSync hands
        // the intent the click starts to that same instance.
        bindSyncService();
        main.findViewById(R.id.sync_button).performClick();
        TestSupport.settle();
        runSync();
    }

    private void bindSyncService() {
        // The sync-process intent is used both to build the service and as the component key of
        // the bind.
        Intent intent = SyncBusinessCardsIntentService.prepareIntentForSyncProcess(app);
        syncService = Robolectric.buildService(SyncBusinessCardsIntentService.class, intent).create().get();
        // Robolectric answers bindService for this component with this binder, so the app's bind
        // to the sync service reaches syncService.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), syncService.onBind(intent));
    }

    // The service does the work the app started it for.
    private void runSync() throws Exception {
        // Robolectric records startService calls instead of running them. The test takes the next
        // recorded intent, checks that it targets the sync service and runs onHandleIntent itself
        // on the test thread.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncBusinessCardsIntentService.class.getName(), intent.getComponent().getClassName());
        syncService.onHandleIntent(intent);
        TestSupport.settle();
    }

    // A card archive as the editor writes it (card properties and contact).
    private static byte[] card(String cardId, String name) throws Exception {
        // The archive holds two entries: properties_json.txt with the version, and
        // contact_json.txt with the card fields.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("properties_json.txt"));
            zip.write("{\"version\": \"4\"}".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("contact_json.txt"));
            // cardId and name go into the JSON unescaped, so they must hold no quote or backslash.
            // The directory is the card id, and the bitmap path is the card id plus "/bitmap".
            zip.write(("{\"cardId\": \"" + cardId + "\", \"directoryUrl\": \"" + cardId + "\", \"cardBitmapUrl\": \"" + cardId + "/bitmap\", \"userName\": \""
                    + name + "\"}").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private void registerAnn() {
        // Seeds a paid e-mail user whose password is stored in hash form. The tests then type
        // "secret" in plain.
        TestSupport.registerPaid("email", "ann@example.com", "password", hash("ann@example.com", "secret"));
    }

    private static String hash(String email, String password) {
        // SHA-1 of the e-mail joined with the SHA-1 of the password. Logins succeed only if the
        // app derives the same value from what it is given.
        return Sha1Helper.sha1(email + Sha1Helper.sha1(password));
    }

    private static String message() {
        // Message of the alert dialog shown most recently, used to compare against string
        // resources.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertStarted(Class<?> type) {
        // Compares against the next intent TestSupport.nextStarted returns, so successive calls
        // check started activities in order.
        assertEquals(type.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
