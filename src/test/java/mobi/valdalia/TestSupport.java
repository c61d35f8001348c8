package mobi.valdalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.Billing;
import com.android.vending.billing.InAppBillingService;
import com.evririo.android.library.database.DatabaseClient;
import com.facebook.login.LoginManager;
import com.linkedin.platform.LISessionManager;
import com.squareup.otto.Bus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.otto.OttoBusProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What tests share: letting the app's work finish and following the activities it starts. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the process-wide singletons (app's and sign-in stand-ins'), which still hold the application, data, screens or sign-ins of an earlier test. */
    public static void forgetSingletons() throws Exception {
        DatabaseClient.destroy();
        String[][] singletons = {{"com.evririo.android.library.network.JsonHttpClient", "sharedInstance"},
                {"mobi.valdalia.BcbDAO", "instance"}, {"mobi.valdalia.cloud.CloudDAO", "instance"},
                {"mobi.valdalia.BeaconDAO", "instance"}, {"mobi.valdalia.push.PushesDAO", "instance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        AccountsSingleton.INSTANCE.clearAccounts();
        LoginManager.getInstance().logOut();
        LISessionManager.getInstance(null).clearSession();
        for (String registry : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(registry);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(OttoBusProvider.getInstance())).clear();
        }
    }

    /** Runs the main looper (and its delayed posts, 4 s at least) until the app's background tasks have finished. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 60000;
        for (int i = 0; i < 40 || (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < deadline; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The bytes of an asset of the app. */
    public static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Creates, starts and resumes the activity the intent names, then lets its work finish. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Registers an account (its keys and values) on the stub server as the app does, with a purchase that test code paid. */
    public static void registerPaid(String... keyValues) {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = new HashMap<>();
        params.put("productId", "mobi.valdalia.newcloud");
        String nonce = CloudDAO.getInstance(app).getNonce(params).getNonce();
        Billing.payNextPurchase();
        Intent data = new Intent();
        InAppBillingService.purchase(app.getPackageName(), "mobi.valdalia.newcloud", nonce, data);
        params.put("purchaseData", data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
        params.put("signature", data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        assertTrue(CloudDAO.getInstance(app).registerPersonalAccount(params).isSuccess());
    }

    /** Lets bindService reach a created instance of the service, as a device does (Robolectric binds none). */
    public static <T extends Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        return service;
    }
}
