/*
 * Robolectric tests of the main screen's list of own cards and its cover flow, run on the setup of
 * CardsTestBase: reloading and filtering on bus events, opening details, the long-press options,
 * and opening and closing the cover flow as the phone turns over. Events are posted on the Otto
 * bus through post, which settles afterwards, and accelerometer readings are pushed to listeners
 * through tilt. Cards are stored straight through BcbDAO, so the list only shows them once a
 * RefreshCardsEvent has been posted.
 */
package mobi.valdalia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evririo.internal.wysiwyg.WysiwygActivity;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshCardsEvent;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class CardsJobsTest extends CardsTestBase {

    /**
     * Reads the fragment's cardList field directly to reach its adapter.
     */
    static CardListRecyclerAdapter adapter(CardsListFragment list) {
        return (CardListRecyclerAdapter) list.cardList.getAdapter();
    }

    /**
     * Settling after the post lets subscribers finish reloading before the test reads the list.
     */
    static void post(Object event) throws Exception {
        OttoBusProvider.getInstance().post(event);
        TestSupport.settle();
    }

    @Test
    public void myCardsListReloadsFiltersAndOpensDetails() throws Exception {
        CardsListFragment list = myCards(main());
        // With no own cards the list holds a single placeholder item.
        assertEquals(1, adapter(list).getItemCount());
        assertEquals(CardsListFragment.PLACEHOLDER_CONTACT_ID, adapter(list).getId(0));

        ContactWrapper card = ownCard(null);
        post(new RefreshCardsEvent());
        // The card was stored before the refresh event, and only that event makes the list show
        // it.
        assertEquals(card.getContactId().longValue(), adapter(list).getId(0));
        // A filter that matches nothing empties the list, and a matching one brings the card back.
        post(new FilterContactsEvent("nobody"));
        assertEquals(0, adapter(list).getItemCount());
        post(new FilterContactsEvent("sample"));
        assertEquals(1, adapter(list).getItemCount());

        list.cardList.getChildAt(0).performClick();
        assertEquals(card.getCardId(), ((ContactWrapper) started(CardDetailsActivity.class).getSerializableExtra("contact")).getCardId());
    }

    @Test
    public void cardOptionsSaveOnTagEditAndDelete() throws Exception {
        ContactWrapper card = ownCard("cloud7");
        CardsListFragment list = myCards(main());
        // Options by position: 0 writes the card's .bc link to an NFC tag, 1 opens the editor with
        // mode true, 2 deletes after confirmation.
        longPressAndChoose(list, 0);
        assertEquals("http://127.0.0.1:18089/cloud/cloud7.bc", started(WriteNfcTagCustomLinkActivity.class).getStringExtra("link"));
        longPressAndChoose(list, 1);
        assertTrue(started(WysiwygActivity.class).getBooleanExtra("mode", false));
        longPressAndChoose(list, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertDeleted(card);
        // After deletion the placeholder takes the first position again.
        assertEquals(CardsListFragment.PLACEHOLDER_CONTACT_ID, adapter(list).getId(0));
    }

    static void longPressAndChoose(CardsListFragment list, int option) throws Exception {
        // Long-presses the first row only and picks the option at the given position in the dialog
        // that appears.
        list.cardList.getChildAt(0).performLongClick();
        TestSupport.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        TestSupport.settle();
    }

    @Test
    public void turningTheMainScreenOpensTheCoverFlowOfItsCardsWhichClosesWhenTurnedUpright() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the main screen opens, so there is one to report
        // readings from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main();
        tilt(sensors, -9.8f);
        // Turning the phone over with no cards starts nothing.
        assertNull(TestSupport.nextStarted()); // My cards lists none
        // Turning upright again means the later turn starts from upright.
        tilt(sensors, 9.8f);
        ownCard(null);
        ContactWrapper second = ownCard(null);
        second.setUserName("Bea");
        second.setCompanyName(null);
        BcbDAO.getInstance(app).insertOrReplaceContact(second);
        post(new RefreshCardsEvent());

        tilt(sensors, -9.8f);
        CoverFlowActivity cover = open(started(CoverFlowActivity.class));
        ViewPager pager = (ViewPager) cover.findViewById(R.id.pager);
        TextView title = (TextView) cover.findViewById(R.id.select_dialog_listview);
        // Both stored cards are pages; page 0 shows the second card stored.
        assertEquals(2, pager.getAdapter().getCount());
        // The title follows the current page: the card without a company shows its name only,
        // while the other shows company, a comma, then name.
        assertEquals("Sample Bea", title.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("Sample Company, Sample Alex", title.getText().toString());

        tilt(sensors, -9.8f); // the phone, still turned, tells the cover flow too
        assertFalse(cover.isFinishing());
        tilt(sensors, 9.8f);
        // Only an upright reading finishes the cover flow.
        assertTrue(cover.isFinishing());
    }

    /** Gravity along the phone's long side: positive when it stands upright, negative upside down. */
    static void tilt(SensorManager sensors, float y) {
        // Sends one reading to all listeners, with gravity only on the y axis; 9.8 is about
        // standard gravity in m/s².
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, y, 0}).build());
    }
}
