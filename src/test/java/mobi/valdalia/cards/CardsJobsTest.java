package mobi.valdalia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.internal.wysiwyg.WysiwygActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.TestSupport;
import mobi.valdalia.cloud.SyncBusinessCardsIntentService;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.nfcwriter.WriteNfcTagCustomLinkActivity;
import mobi.valdalia.otto.FilterContactsEvent;
import mobi.valdalia.otto.OttoBusProvider;
import mobi.valdalia.otto.RefreshCardsEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

public class CardsJobsTest extends CardsTestBase {

    static CardListRecyclerAdapter adapter(CardsListFragment list) {
        return (CardListRecyclerAdapter) list.cardList.getAdapter();
    }

    @Test
    public void myCardsListReloadsFiltersAndOpensDetails() throws Exception {
        CardsListFragment list = myCards(main());
        assertEquals(1, adapter(list).getItemCount());
        assertEquals(CardsListFragment.PLACEHOLDER_CONTACT_ID, adapter(list).getId(0));

        ContactWrapper card = ownCard(null);
        OttoBusProvider.getInstance().post(new RefreshCardsEvent());
        TestSupport.settle();
        assertEquals(card.getContactId().longValue(), adapter(list).getId(0));

        OttoBusProvider.getInstance().post(new FilterContactsEvent("nobody"));
        TestSupport.settle();
        assertEquals(0, adapter(list).getItemCount());
        OttoBusProvider.getInstance().post(new FilterContactsEvent("sample"));
        TestSupport.settle();
        assertEquals(1, adapter(list).getItemCount());

        list.cardList.getChildAt(0).performClick();
        Intent details = TestSupport.nextStarted();
        assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(card.getCardId(), ((ContactWrapper) details.getSerializableExtra("contact")).getCardId());
    }

    @Test
    public void cardOptionsSaveOnTagEditAndDelete() throws Exception {
        ContactWrapper card = ownCard("cloud7");
        CardsListFragment list = myCards(main());

        longPressAndChoose(list, 0);
        Intent nfc = TestSupport.nextStarted();
        assertEquals(WriteNfcTagCustomLinkActivity.class.getName(), nfc.getComponent().getClassName());
        assertEquals("http://localhost:18089/cloud/cloud7.bc", nfc.getStringExtra("link"));

        longPressAndChoose(list, 1);
        Intent edit = TestSupport.nextStarted();
        assertEquals(WysiwygActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("mode", false));

        longPressAndChoose(list, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(BcbDAO.getInstance(app).getContactById(card.getContactId()).isDeletedSafe());
        assertFalse(new File(BcbApplication.getNewBusinessCardsDirectory(app), card.getDirectoryUrl()).exists());
        assertEquals(SyncBusinessCardsIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CardsListFragment.PLACEHOLDER_CONTACT_ID, adapter(list).getId(0));
    }

    @Test
    public void coverFlowPagesThroughCardsAndClosesWhenTurnedUpright() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ContactWrapper first = ownCard(null), second = ownCard(null);
        second.setUserName("Bea");
        second.setCompanyName(null);
        CoverFlowActivity cover = open(CoverFlowActivity.prepareIntent(app, new ArrayList<>(Arrays.asList(first, second))));
        ViewPager pager = (ViewPager) cover.findViewById(R.id.pager);
        TextView title = (TextView) cover.findViewById(R.id.select_dialog_listview);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Sample Company, Sample Alex", title.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("Sample Bea", title.getText().toString());

        tilt(sensors, -9.8f);
        assertFalse(cover.isFinishing());
        tilt(sensors, 9.8f);
        assertTrue(cover.isFinishing());
    }

    /** An accelerometer reading along the phone's long side: positive when it stands upright, negative upside down. */
    static void tilt(SensorManager sensors, float y) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, y, 0}).build());
    }

    static void longPressAndChoose(CardsListFragment list, int option) throws Exception {
        list.cardList.getChildAt(0).performLongClick();
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, option, option);
        TestSupport.settle();
    }
}
