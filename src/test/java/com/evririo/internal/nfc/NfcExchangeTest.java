/*
 * Drives NfcExchangeBaseFragment and NdefExchangeManager under Robolectric, with shadowed
 * Bluetooth and NFC adapters and a shadow RFCOMM socket whose streams play the peer. Each test
 * reads back what the code wrote to the socket, then feeds the peer's reply in the same framing
 * and settles until a callback has recorded it. setUp enables both adapters and fixes the
 * Bluetooth address before each test; the fragment test expects that address back as its push
 * payload.
 */
package com.evririo.internal.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.support.v4.app.FragmentActivity;

import com.evririo.internal.nfc.ndefexchange.NdefExchangeContract;
import com.evririo.internal.nfc.ndefexchange.NdefExchangeManager;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import mobi.valdalia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The NFC-to-Bluetooth exchange parts, which no screen of the app uses yet, driven as a subclass and a peer would. */
@RunWith(RobolectricTestRunner.class)
public class NfcExchangeTest {

    /**
     * Minimal subclass that only records the NDEF message it was given and the size and bytes it
     * received; it always offers the four bytes of "mine".
     */
    public static class Exchange extends NfcExchangeBaseFragment {
        NdefMessage created;
        int size;
        byte[] received;

        @Override
        public byte[] getByteArrayToSend() {
            return "mine".getBytes();
        }

        @Override
        protected void onNdefMessageCreated(NdefMessage message) {
            created = message;
        }

        @Override
        public void onBeforeConnect() {
        }

        @Override
        public void onByteArrayReceived(byte[] bytes) {
            received = bytes;
        }

        @Override
        public void onByteArraySizeReceived(int byteArraySize) {
            size = byteArraySize;
        }

        @Override
        public void onByteArrayReadCount(int len) {
        }

        @Override
        public void onTagDiscovered(Tag tag) {
        }

        @Override
        public void handleNdefMessages(NdefMessage[] messages) {
        }

        @Override
        public void onNdefPushComplete(NfcEvent event) {
        }
    }

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fixed address, so the push payload can be compared exactly.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void fragmentOffersItsAddressAndSwapsBytes() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Exchange exchange = new Exchange();
        // commitNow attaches the fragment at once, so its NDEF message already exists on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(exchange, "exchange").commitNow();
        assertEquals("00:11:22:33:44:55", new String(exchange.created.getRecords()[0].getPayload(), "US-ASCII"));
        // The same message is expected to be set as the adapter's NFC push message.
        assertEquals(exchange.created, shadowOf(NfcAdapter.getDefaultAdapter(host)).getNdefPushMessage());

        BluetoothSocket socket = peerSocket();
        // The fragment gets the peer socket directly, and its bytes are read back straight away
        // with no settling in between.
        exchange.onConnectionEstablished(socket, true);
        assertEquals("mine", new String(sent(socket)));
        send(socket, "peer".getBytes());
        // The reply only arrives after settling, so up to five rounds are allowed before the
        // checks.
        for (int i = 0; i < 5 && exchange.received == null; i++) {
            TestSupport.settle();
        }
        // 4 is the length the peer put in the header for "peer".
        assertEquals(4, exchange.size);
        assertEquals("peer", new String(exchange.received));
    }

    @Test
    public void managerSwapsNdefMessages() throws Exception {
        final NdefMessage mine = new NdefMessage(NdefRecord.createUri("http://localhost/mine"));
        final NdefMessage[][] got = new NdefMessage[1][];
        NdefExchangeManager manager = new NdefExchangeManager(new NdefExchangeContract() {
            @Override
            public NdefMessage getForegroundNdefMessage() {
                return mine;
            }

            @Override
            public void handleNdefMessages(NdefMessage[] messages) {
                got[0] = messages;
            }
        });
        BluetoothSocket socket = peerSocket();
        // The manager writes the message its contract supplies and is expected to pass the peer's
        // parsed message to handleNdefMessages.
        manager.onConnectionEstablished(socket, false);
        assertEquals(mine, new NdefMessage(sent(socket)));
        NdefMessage peer = new NdefMessage(NdefRecord.createUri("http://localhost/peer"));
        send(socket, peer.toByteArray());
        for (int i = 0; i < 5 && got[0] == null; i++) {
            TestSupport.settle();
        }
        assertEquals(peer, got[0][0]);
    }

    private static BluetoothSocket peerSocket() throws Exception {
        // Any remote address and a random UUID will do, because the test uses only the shadow
        // socket's streams.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB").createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** What went out on the socket: an 8-byte header holding the length, then the bytes. */
    private static byte[] sent(BluetoothSocket socket) throws Exception {
        // The sink holds everything written to the socket's output stream.
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        byte[] header = new byte[8];
        in.readFully(header);
        // The first four header bytes are read as a big-endian int, the length; the other four are
        // never read.
        byte[] bytes = new byte[ByteBuffer.wrap(header).getInt()];
        in.readFully(bytes);
        return bytes;
    }

    /** The peer sends its bytes the same way, then hangs up. */
    private static void send(BluetoothSocket socket, byte[] bytes) throws Exception {
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        // Example: "peer" goes out as 00 00 00 04, then four zero bytes, then the four letters, 12
        // bytes in all; putInt writes big-endian because that is ByteBuffer's default order.
        out.write(ByteBuffer.allocate(8 + bytes.length).putInt(bytes.length).putInt(0).put(bytes).array());
        // Closing the feeder ends the socket's input, which is the peer hanging up.
        out.close();
    }
}
