/*
 * Robolectric tests of the settings screen. The first test walks through its controls in order:
 * the version text, the incoming-call card switch, and the beacon option that restarts
 * BeaconsMonitoringService. It then follows the link to beacon settings and picks a theme, which
 * finishes the screen and restarts the app at the splash screen. The second test registers and
 * logs in against a CloudServer and checks the sync options shown.
 */
package mobi.valdalia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evririo.android.library.content.PropertiesManager;
import com.kyleduo.switchbutton.SwitchButton;

import mobi.valdalia.R;
import mobi.valdalia.SplashscreenActivity;
import mobi.valdalia.TestSupport;
import mobi.valdalia.beacon.service.BeaconsMonitoringService;
import mobi.valdalia.stubserver.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callCardSwitchBeaconOptionsAndThemeRestart() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SettingsActivity settings = TestSupport.launch(SettingsActivity.prepareIntent(app));
        assertEquals("2.6.2", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        SwitchButton callCard = (SwitchButton) settings.findViewById(R.id.showCardDuringIncomingCallCheckbox);
        // The switch starts checked, so one click turns the saved preference off.
        assertTrue(callCard.isChecked());
        callCard.performClick();
        assertFalse(PropertiesManager.getShowCardDuringIncomingCall(app));

        settings.findViewById(R.id.nearby_beacons).performClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picks the third option; the value saved after confirming is 2, matching its position.
        options.getListView().performItemClick(null, 2, 2);
        // Empties the queue of started services, so the read below sees only the start caused by
        // confirming.
        while (shadowOf(app).getNextStartedService() != null) { }
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PropertiesManager.getBeaconNotificationProperty(app));
        // Confirming stops the monitoring service, then starts it again.
        assertEquals(BeaconsMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BeaconsMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.findViewById(R.id.beacon_config).performClick();
        assertEquals(SettingsBeaconsActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        settings.findViewById(R.id.select_theme).performClick();
        // The theme dialog lives in the child fragment manager of the screen's first fragment,
        // under this tag.
        DialogFragment themes = (DialogFragment) settings.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("SelectThemeDialogFragment");
        ((AlertDialog) themes.getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(PropertiesManager.Theme.DARK, PropertiesManager.getBcbTheme(app));
        // Choosing the dark theme saves it, finishes settings and starts the splash screen with
        // CLEAR_TASK, so no earlier screen stays in the task.
        assertTrue(settings.isFinishing());
        Intent restart = TestSupport.nextStarted();
        assertEquals(SplashscreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity splash = TestSupport.launch(restart);
        TypedValue primary = new TypedValue();
        splash.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The relaunched splash screen resolves colorPrimary to brown_primary, so the saved theme
        // takes effect after the restart.
        assertEquals(app.getResources().getColor(R.color.brown_primary), primary.data);
    }

    @Test
    public void syncOptionsWhenLoggedIn() throws Exception {
        CloudServer server = CloudServer.start(18089, "/bcb");
        try {
            // With a paid registration and the logged-in flag set before launch, the screen shows
            // the Wi-Fi sync option and one account in the default-account spinner.
            TestSupport.registerPaid("email", "anna@example.com", "password", "secret");
            PropertiesManager.setLoggedIn(app, true);
            SettingsActivity settings = TestSupport.launch(SettingsActivity.prepareIntent(app));
            assertEquals(View.VISIBLE, settings.findViewById(R.id.sync_cards_on_wifi).getVisibility());
            assertEquals(1, ((Spinner) settings.findViewById(R.id.default_sync_account)).getAdapter().getCount());
            // The starting value is read first, so the test checks a toggle whatever the default
            // is.
            boolean ask = PropertiesManager.getAlwaysAskAboutSyncAccount(app);
            settings.findViewById(R.id.always_ask_about_sync_account).performClick();
            assertEquals(!ask, PropertiesManager.getAlwaysAskAboutSyncAccount(app));
        } finally {
            server.stop();
        }
    }
}
