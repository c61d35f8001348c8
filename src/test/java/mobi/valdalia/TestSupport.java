package mobi.valdalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evririo.android.library.database.DatabaseClient;
import com.facebook.login.LoginManager;
import com.linkedin.platform.LISessionManager;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import mobi.valdalia.cloud.AccountsSingleton;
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

    /** Runs the main looper (and its delayed posts) while the app's background tasks finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, then lets its work finish. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }
}
