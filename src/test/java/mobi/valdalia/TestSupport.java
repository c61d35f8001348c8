package mobi.valdalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import mobi.valdalia.cloud.SyncBusinessCardsIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What tests share: letting the app's work finish and following the activities it starts. */
public final class TestSupport {

    private TestSupport() {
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

    /** Robolectric binds no service by itself: binds the sync service that the main screen binds to. */
    public static void bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncBusinessCardsIntentService.class),
                Robolectric.buildService(SyncBusinessCardsIntentService.class).create().get().onBind(null));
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
}
