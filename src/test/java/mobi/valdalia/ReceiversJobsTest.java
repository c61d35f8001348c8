/*
 * Robolectric tests of the app's broadcast and widget paths. Both start from the sample card that
 * the first run stores. The first test drains earlier service starts and sends boot and
 * phone-state broadcasts. It counts views in the shadow window manager to see the incoming-call
 * overlay appear, go away once the call is answered, and stay away after the setting is turned
 * off; then it opens the call screen directly. The second test marks the sample card as the
 * owner's, configures a card widget through its configure activity, taps the widget, and then
 * deletes the card so that a refresh empties the widget.
 */
package mobi.valdalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evririo.android.library.content.PropertiesManager;

import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.contacts.ContactsService;
import mobi.valdalia.model.ContactWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ReceiversJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The first run's sample card: Alex Sample, +48 600 100 200. */
    private ContactWrapper sampleCard() throws Exception {
        // Settling first lets the app's background work finish, so the card the first run loads is
        // in the database before the lookup.
        TestSupport.settle();
        return BcbDAO.getInstance(app).getContactByCardId("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876");
    }

    @Test
    public void bootStartsContactsAndARingingKnownNumberShowsItsCard() throws Exception {
        sampleCard();
        // Empties the queue of services started so far, so the next service read after the boot
        // broadcast is the one that boot started.
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.settle();
        assertEquals(ContactsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        // The overlay is checked by count: a ringing known number must add exactly one view to the
        // window manager, and answering must remove it again.
        int before = windows.getViews().size();
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+48 600 100 200"));
        TestSupport.settle();
        assertEquals(before + 1, windows.getViews().size());
        // The new view sits at index before, the first slot after the views that were present
        // before the call.
        View overlay = windows.getViews().get(before);
        assertNotNull(((ImageView) overlay.findViewById(R.id.image)).getDrawable());
        // OFFHOOK is the answered-call state, and the overlay must be gone after it.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        TestSupport.settle();
        assertEquals(before, windows.getViews().size());

        // With this setting off, the same ringing broadcast must add no view.
        PropertiesManager.setShowCardDuringIncomingCall(app, false);
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+48 600 100 200"));
        TestSupport.settle();
        assertEquals(before, windows.getViews().size());

        // Even with the overlay setting off, the call screen started directly with the number
        // still shows the card's image.
        Activity call = TestSupport.launch(CardCallActivity.prepareIntent(app, "+48 600 100 200"));
        assertNotNull(((ImageView) call.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void widgetConfiguredWithAnOwnCardShowsAndOpensIt() throws Exception {
        ContactWrapper card = sampleCard();
        // The card is flagged as the owner's and stored again before the widget exists, and it is
        // the one row the configure list shows (count 1 below).
        card.setOwner(true);
        BcbDAO.getInstance(app).insertOrReplaceContact(card);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A new widget starts with the empty layout, whose empty view is visible until the widget
        // is configured.
        int widgetId = widgets.createWidget(CardWidgetProvider.class, R.layout.widget_empty);
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.empty).getVisibility());

        Activity configure = TestSupport.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, CardWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The configure screen's RecyclerView of cards is the first child of its content root.
        RecyclerView cards = (RecyclerView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, cards.getAdapter().getItemCount());
        // Clicking the first row picks that card. The activity must answer RESULT_OK and store the
        // card's contact id under this widget id.
        cards.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals((long) card.getContactId(), PropertiesManager.getContactIdForCardWidget(app, widgetId));

        // Once configured, the widget shows the card image, and tapping it must start the card
        // details activity.
        widgets.getViewFor(widgetId).findViewById(R.id.image).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());

        // After the card is deleted, refreshing all widgets must drop the image view from this
        // widget.
        BcbDAO.getInstance(app).deleteContact(card);
        CardWidgetProvider.updateAllCardWidgets(app);
        assertNull(widgets.getViewFor(widgetId).findViewById(R.id.image));
    }

    /**
     * Builds a phone-state broadcast that carries only the state extra; for RINGING the callers
     * add the incoming number themselves.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }
}
