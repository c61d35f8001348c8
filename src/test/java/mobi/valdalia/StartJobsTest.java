/*
 * Robolectric tests of the app's start-up paths: the splash screen's first-run work and routing,
 * the tutorial pager, and the rate dialog's launch and time rules. The tests open activities with
 * TestSupport.launch or Robolectric.buildActivity and check the next started intent, often through
 * assertStarted. Between launches they change stored properties, such as the login flag, to take
 * the other branch. The rate test counts launches itself and moves the stored APP_RATE_TIME back
 * three days each loop instead of waiting.
 */
package mobi.valdalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.app.RateAppDialog;
import com.evririo.android.library.content.CorePropertiesManager;
import com.evririo.android.library.content.PropertiesManager;

import java.io.File;

import mobi.valdalia.beacon.service.BeaconsMonitoringService;
import mobi.valdalia.cloud.CreateAccountActivity;
import mobi.valdalia.cloud.LoginActivity;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The L suffix makes it a long, so
     * 2 * DAY and 3 * DAY below stay in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunLoadsTheSampleCardAndTheSplashRoutesByLogin() throws Exception {
        // The test relies on starting from the first-run state, because the sample-card checks
        // below follow from it.
        assertEquals(BcbApplication.AppRunType.FIRST, BcbApplication.getApplication().getAppRunType());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FragmentActivity splash = TestSupport.launch(launcher);
        ContactWrapper sample = BcbDAO.getInstance(app).getContactByCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876");
        // The first run must have written the sample card's bitmap under files/cards/<its
        // directory> and created the placeholders directory.
        assertTrue(new File(app.getFilesDir(), "cards/" + sample.getDirectoryUrl() + "/bitmap").isFile());
        assertTrue(new File(app.getFilesDir(), "cards/placeholders").isDirectory());
        // When not logged in, the splash routes to the tutorial and finishes itself.
        assertStarted(TutorialActivity.class);
        assertTrue(splash.isFinishing());

        // With the login flag set, the same launcher intent routes to the main pager instead.
        PropertiesManager.setLoggedIn(app, true);
        TestSupport.launch(launcher);
        assertStarted(PagerActivity.class);

        // the beacon monitoring starts where Bluetooth LE is reported
        while (shadowOf(app).getNextStartedService() != null) { }
        // The earlier service starts were drained just above, so after the feature is reported and
        // onCreate runs again, the next started service must be the beacon monitor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BcbApplication.getApplication().onCreate();
        assertEquals(BeaconsMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tutorialPagesIconsAndSkip() throws Exception {
        TutorialActivity tutorial = TestSupport.launch(TutorialActivity.prepareIntent(app));
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.fragmentPager);
        // There are five pages, so index 4 is the last. setCurrentItem with false jumps there
        // without animation.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4, false);
        View icons = tutorial.findViewById(R.id.iconParent);
        // Icon ids equal page indexes. The current page's icon is at alpha 1, while page 0's icon
        // is below it.
        assertEquals(1f, icons.findViewById(4).getAlpha(), 0.01f);
        assertTrue(icons.findViewById(0).getAlpha() < 1f);
        View background = tutorial.findViewById(R.id.background);
        // On the last page the background is scrolled to its far end: background width minus pager
        // width, for example 1440 − 480 = 960.
        assertEquals(background.getWidth() - pager.getWidth(), tutorial.findViewById(R.id.scroll_view).getScrollX());
        TestSupport.settle();
        // The settle lets the pager create its pages, and texts then reads what those pages show.
        assertTrue(texts(pager).contains("Find the cards of people near you with beacons."));

        // Tapping icon 2 moves the pager to page 2, but tapping icon 0 starts account creation
        // instead.
        icons.findViewById(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        icons.findViewById(0).performClick();
        assertStarted(CreateAccountActivity.class);

        // When not logged in, skipping goes to login with fromTutorial set and finishes the
        // tutorial. When logged in, the same control goes to the main pager.
        tutorial.findViewById(R.id.skip_tutorial).performClick();
        Intent login = TestSupport.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromTutorial", false));
        assertTrue(tutorial.isFinishing());

        PropertiesManager.setLoggedIn(app, true);
        tutorial = TestSupport.launch(TutorialActivity.prepareIntent(app));
        tutorial.findViewById(R.id.skip_tutorial).performClick();
        assertStarted(PagerActivity.class);
    }

    @Test
    public void rateDialogAfterThreeLaunchesAndThreeDays() throws Exception {
        TestSupport.bindable(SyncBusinessCardsIntentService.class);
        // Six launches of the main pager: the dialog must appear only on launches 4 and 5. Launch
        // 4 presses the neutral button, which must push APP_RATE_TIME about two days ahead. Launch
        // 5 presses the positive button, which must open the rating link, and launch 6 then shows
        // nothing.
        for (int launch = 1; launch <= 6; launch++) {
            ActivityController<PagerActivity> main = Robolectric.buildActivity(PagerActivity.class, PagerActivity.prepareIntent(app)).setup();
            RateAppDialog rate = (RateAppDialog) main.get().getSupportFragmentManager().findFragmentByTag("RateAppDialog");
            // The launch number is the assertion message, so a failure names the launch it
            // happened on.
            assertEquals("launch " + launch, launch == 4 || launch == 5, rate != null);
            if (rate != null) {
                ((AlertDialog) rate.getDialog()).getButton(launch == 4 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling the main looper runs the work the click posted before the checks below.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (launch == 4) {
                // One minute of slack is allowed: the stored time must be later than now + 2 days
                // − 60,000 ms.
                assertTrue(CorePropertiesManager.getLongValue(app, "APP_RATE_TIME") > System.currentTimeMillis() + 2 * DAY - 60000);
            } else if (launch == 5) {
                assertEquals("market://details?id=mobi.valdalia", TestSupport.nextStarted().getDataString());
            }
            // Each activity is fully torn down before the next launch builds a new one.
            main.pause().stop().destroy();
            // three days pass between launches
            CorePropertiesManager.setLongValue(app, "APP_RATE_TIME", CorePropertiesManager.getLongValue(app, "APP_RATE_TIME") - 3 * DAY);
        }
    }

    /**
     * Only pages the pager has created are its children, so only their R.id.text values are
     * joined, one per line.
     */
    private static String texts(ViewPager pager) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.append(((TextView) pager.getChildAt(i).findViewById(R.id.text)).getText()).append('\n');
        }
        return texts.toString();
    }

    private static void assertStarted(Class<?> type) {
        // Takes one started activity off the queue, so consecutive calls check the starts in
        // order. It throws if nothing was started.
        assertEquals(type.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
