package mobi.valdalia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import com.android.vending.billing.Billing;
import com.android.vending.billing.InAppBillingService;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.network.EmptyParameter;
import com.evririo.android.library.security.Sha1Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.model.CloudUserResponse;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private static final String SKU = "mobi.valdalia.newcloud";
    private CloudServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetSingletons();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = CloudServer.start(18089, "/bcb");
    }

    @After
    public void tearDown() {
        server.stop();
        Billing.reset();
    }

    @Test
    public void createAccountWithEmailPaysThenRegistersAndLogsIn() throws Exception {
        Activity activity = TestSupport.launch(CreateAccountActivity.prepareIntent(app, true));
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        ((CheckBox) activity.findViewById(R.id.terms_check_box)).setChecked(true);

        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.in_app_billing_purchase_failed), message());
        assertFalse(PropertiesManager.isLoggedIn(app));

        Billing.payNextPurchase();
        activity.findViewById(R.id.create_account).performClick();
        TestSupport.settle();
        assertTrue(PropertiesManager.isLoggedIn(app));
        assertTrue(PropertiesManager.isSubscriptionActive(app));
        assertNotEquals(0L, PropertiesManager.getDefaultAccountId(app));
        assertStarted(PagerActivity.class);
    }

    @Test
    public void loginWithEmailWarnsAboutThePreviousUsersData() throws Exception {
        register(account("email", "ann@example.com", "password", hash("ann@example.com", "secret")));
        PropertiesManager.setLastLoggedUserLogin(app, "bob@example.com");
        PropertiesManager.setLastSyncDate(app, 5);
        Activity activity = TestSupport.launch(LoginActivity.prepareIntent(app, false));
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");

        activity.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.cloud_sync_contacts_delete_warning_message), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, PropertiesManager.getLastSyncDate(app));
        assertTrue(PropertiesManager.isLoggedIn(app));
        assertTrue(PropertiesManager.isSubscriptionActive(app));
        assertNotEquals(0L, PropertiesManager.getDefaultAccountId(app));
        assertStarted(PagerActivity.class);
    }

    @Test
    public void loginWithGoogleFacebookAndLinkedIn() throws Exception {
        String[][] logins = {{"GOOGLE", "google"}, {"FACEBOOK", "facebook"}, {"LINKEDIN", "linkedin"}};
        int[] buttons = {R.id.google_sign_in_button, R.id.facebook_login_button, R.id.linked_in_login_button};
        for (int i = 0; i < 3; i++) {
            register(account("socialType", logins[i][0], "socialId", "stand-in-" + logins[i][1] + "-id", "token", "t"));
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
    public void loginWithSeveralAccountsAsksForTheSyncAccountAndLogsInAgainWhenTheSessionEnds() throws Exception {
        register(account("email", "ann@example.com", "password", hash("ann@example.com", "secret")));
        long company = server.addEmployee("ann@example.com", null, "Acme");
        Activity activity = TestSupport.launch(LoginActivity.prepareIntent(app, false));
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.login).performClick();
        TestSupport.settle();

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) choice.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.settle();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(company, PropertiesManager.getDefaultAccountId(app));
        assertStarted(PagerActivity.class);

        server.endSessions();
        CloudUserResponse profile = CloudDAO.getInstance(app).getProfile(new EmptyParameter());
        assertEquals("Acme", profile.getEmployeeAccounts().get(0).getAccountName());
    }

    @Test
    public void myAccountAddsAPersonalAccountCancelsAndLogsOut() throws Exception {
        register(account("email", "ann@example.com", "password", hash("ann@example.com", "secret")));
        server.addEmployee("bob@example.com", hash("bob@example.com", "pw"), "Acme");
        PropertiesManager.setEmail(app, "bob@example.com");
        PropertiesManager.setPassword(app, "pw");
        PropertiesManager.setLoggedIn(app, true);
        server.endSessions();
        Activity activity = TestSupport.launch(MyAccountActivity.prepareIntent(app));
        assertEquals("Acme", ((TextView) ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getView(0, null, null)).getText());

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
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)),
                ((TextView) activity.findViewById(R.id.valid_to_date)).getText());

        activity.findViewById(R.id.cancel_subscription).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("market://details?id=" + app.getPackageName(), TestSupport.nextStarted().getDataString());

        assertNotEquals(null, server.deviceUser("device-1"));
        activity.findViewById(R.id.logout).performClick();
        TestSupport.settle();
        assertFalse(PropertiesManager.isLoggedIn(app));
        assertFalse(PropertiesManager.isSubscriptionActive(app));
        assertEquals(null, server.deviceUser("device-1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsAndPrivacyPagesComeFromTheServerAndCloudInfoLeadsToCreateAccount() throws Exception {
        server.putContent(8, "Terms", "<p>Be kind</p>");
        server.putContent(9, "Privacy", "<p>We keep little</p>");
        Activity create = TestSupport.launch(CreateAccountActivity.prepareIntent(app, false));
        create.findViewById(R.id.privacy_policy_button).performClick();
        Intent privacy = TestSupport.nextStarted();
        create.findViewById(R.id.terms_button).performClick();
        Activity terms = TestSupport.launch(TestSupport.nextStarted());
        assertEquals("Terms", terms.getTitle());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        assertEquals("http://localhost:18089", page.baseUrl);
        assertTrue(page.data.contains("<h2>Terms</h2><p>Be kind</p>"));
        assertEquals("Privacy", TestSupport.launch(privacy).getTitle());

        Activity info = TestSupport.launch(CloudInfoActivity.prepareIntent(app));
        assertEquals(app.getString(R.string.bcb_cloud_info_1) + "$1.99/" + app.getString(R.string.month),
                ((TextView) info.findViewById(R.id.bcb_cloud_info1)).getText().toString());
        info.findViewById(R.id.create_account).performClick();
        assertStarted(CreateAccountActivity.class);
    }

    // Registers on the server as the app does, with a purchase that test code paid.
    private void register(HashMap<String, String> params) {
        String nonce = CloudDAO.getInstance(app).getNonce(account("productId", SKU)).getNonce();
        Billing.payNextPurchase();
        Intent data = new Intent();
        InAppBillingService.purchase(app.getPackageName(), SKU, nonce, data);
        params.put("purchaseData", data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
        params.put("signature", data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
        assertTrue(CloudDAO.getInstance(app).registerPersonalAccount(params).isSuccess());
    }

    private static HashMap<String, String> account(String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static String hash(String email, String password) {
        return Sha1Helper.sha1(email + Sha1Helper.sha1(password));
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertStarted(Class<?> type) {
        assertEquals(type.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
