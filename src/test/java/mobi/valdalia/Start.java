/*
 * Walks the app from its launcher screen through at most ten screens in native graphics mode, so
 * each screen draws real pixels into a bitmap. start drives the loop: it launches an intent, hands
 * the activity to show, then reads the next activity the app started. When nothing was started, it
 * calls pressSkip and reads again. show prints the visible texts through printTexts and writes one
 * PNG per screen. pressSkip and printTexts both walk the view tree depth-first and skip hidden
 * views.
 */
package mobi.valdalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: starts the stub server, launches the manifest's launcher intent, lets the app's tasks
 * finish, follows each activity the app starts, and prints and draws (target/screens/) each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The stub cloud server serves on this port under /bcb for the whole walk. The finally
        // block stops it even when a screen fails.
        CloudServer server = CloudServer.start(18089, "/bcb");
        try {
            // Makes a bind to the sync service reach a created instance for the rest of the walk.
            TestSupport.bindable(SyncBusinessCardsIntentService.class);
            // The device's id, which the app registers for push (Robolectric's device has none).
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The loop stops when the app starts nothing more or after screen 10, whichever comes
            // first.
            for (int screen = 1; intent != null && screen <= 10; screen++) {
                Activity activity = TestSupport.launch(intent);
                show(screen, activity);
                intent = TestSupport.nextStarted();
                // A skip control is looked for only when the screen started nothing. After a
                // successful press, the resulting work is settled and the started activity is read
                // again; without a skip control, intent stays null and the loop ends.
                if (intent == null && pressSkip(activity.getWindow().getDecorView(), activity)) {
                    TestSupport.settle();
                    intent = TestSupport.nextStarted();
                }
            }
        } finally {
            server.stop();
        }
    }

    static void show(int screen, Activity activity) throws Exception {
        System.out.println("Screen " + screen + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size. The class's native graphics mode is
        // what makes the draw below produce pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Each file is named from the screen number and the activity's simple name, for example
        // 2-PagerActivity.png. A later run overwrites files with the same names.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The app waits for the user here: press the screen's own skip control, as the user would. */
    static boolean pressSkip(View view, Activity activity) {
        if (!view.isShown()) {
            return false;
        }
        // Only ids in the app's own resource package (top byte 0x7f) are looked up by name.
        // View.NO_ID (-1) shifts to 0xff and is passed over, so framework and unnamed ids never
        // reach getResourceEntryName.
        if (view.getId() >>> 24 == 0x7f && view.isClickable()
                && activity.getResources().getResourceEntryName(view.getId()).contains("skip")) {
            System.out.println("Start: pressing " + activity.getResources().getResourceEntryName(view.getId())
                    + " on " + activity.getClass().getSimpleName() + " (as the user)");
            // Returns performClick's result. A false here lets the caller's loop go on to the next
            // sibling.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pressSkip(((ViewGroup) view).getChildAt(i), activity)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void printTexts(View view) {
        // A hidden view is left out together with all its descendants, so only what the screen
        // shows is printed.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and each shown text is printed on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
