package mobi.valdalia.nfcwriter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;
import mobi.valdalia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcWriterJobsTest {

    /** What the tags held to the phone received. */
    private final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void storeLinkWrittenToTag() throws Exception {
        ActivityController<WriteNfcTagGooglePlayActivity> screen = Robolectric.buildActivity(WriteNfcTagGooglePlayActivity.class,
                WriteNfcTagGooglePlayActivity.prepareIntent(RuntimeEnvironment.getApplication(), WriteNfcTagGooglePlayActivity.LinkType.FREE)).setup();
        holdTag(screen, true);
        assertStatus(screen.get(), R.string.nfc_write_status_ok);
        assertEquals(1, written.size());
        assertArrayEquals(new NdefRecord[]{NdefRecord.createApplicationRecord("mobi.valdalia")}, written.get(0).getRecords());
    }

    @Test
    public void cardLinkWrittenToTag() throws Exception {
        String link = "http://localhost:18089/cloud/abc.bc";
        ActivityController<WriteNfcTagCustomLinkActivity> screen = Robolectric.buildActivity(WriteNfcTagCustomLinkActivity.class,
                WriteNfcTagCustomLinkActivity.prepareIntent(link, RuntimeEnvironment.getApplication())).setup();
        EditText text = (EditText) screen.get().findViewById(R.id.text);
        assertEquals(link, text.getText().toString());
        assertFalse(text.isEnabled());
        holdTag(screen, false);
        assertStatus(screen.get(), R.string.nfc_write_status_error_read_only);
        holdTag(screen, true);
        assertStatus(screen.get(), R.string.nfc_write_status_ok);
        assertEquals(1, written.size());
        assertEquals(link, written.get(0).getRecords()[0].toUri().toString());
        assertEquals("mobi.valdalia", new String(written.get(0).getRecords()[1].getPayload(), "US-ASCII"));
    }

    @Test
    public void customLinkTypedOrWarned() throws Exception {
        ActivityController<WriteNfcTagCustomLinkActivity> screen = Robolectric.buildActivity(WriteNfcTagCustomLinkActivity.class,
                WriteNfcTagCustomLinkActivity.prepareIntent(RuntimeEnvironment.getApplication())).setup();
        Activity activity = screen.get();
        EditText text = (EditText) activity.findViewById(R.id.text);
        text.setText("no link");
        activity.findViewById(R.id.save).performClick();
        TestSupport.settle();
        assertEquals(activity.getString(R.string.entered_link_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        holdTag(screen, true);
        assertTrue(written.isEmpty());

        text.setText("www.example.com");
        activity.findViewById(R.id.save).performClick();
        TestSupport.settle();
        assertFalse(text.isEnabled());
        assertTrue(activity.findViewById(R.id.nfcInfo).isShown());
        holdTag(screen, true);
        assertStatus(activity, R.string.nfc_write_status_ok);
        assertEquals("http://www.example.com", written.get(0).getRecords()[0].toUri().toString());
    }

    /** A tag held to the phone: the NFC service sends it through the screen's foreground dispatch. */
    private void holdTag(ActivityController<? extends Activity> screen, boolean writable) throws Exception {
        Activity activity = screen.get();
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        assertNotNull("foreground dispatch enabled", dispatch);
        dispatch.send(activity, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(writable)));
        Intent delivered = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getComponentName(), delivered.getComponent());
        screen.newIntent(delivered);
        TestSupport.settle();
    }

    private Tag tag(final boolean writable) {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "ndefWrite":
                    written.add((NdefMessage) args[1]);
                    return 0;
                case "isTagUpToDate":
                case "isPresent":
                case "isNdef":
                    return true;
                default:
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
            }
        });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, service);
        // Robolectric's Ndef.connect() does nothing: the tag is connected as the real one is.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    private static void assertStatus(Activity activity, int text) {
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.nfc_status)).getText().toString());
    }
}
