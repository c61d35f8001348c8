package com.evririo.internal.nfc.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.evririo.internal.nfc.core.Nfc;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Links two phones over Bluetooth RFCOMM: one listens and offers its address in an NDEF message,
 * the other reads that message over NFC and connects to it.
 */
public class BluetoothConnector {

    private static final String MIME_TYPE = "application/vnd.mobi.valdalia.bluetooth";
    private static final String SERVICE_NAME = "NfcExchange";
    private static final UUID SERVICE_UUID = UUID.fromString("2e239326-990f-4578-bc55-dc6c87307b53");
    private static final Charset ADDRESS_CHARSET = Charset.forName("US-ASCII");

    /**
     * Starts listening for the peer and returns the message telling it where to connect; a given
     * Nfc pushes that message to the peer.
     */
    public static NdefMessage prepare(Nfc nfc, final OnConnectedListener listener) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothServerSocket serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        listener.beforeConnect(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = serverSocket.accept();
                    serverSocket.close();
                    listener.onConnectionEstablished(socket, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        serverSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();
        NdefMessage message = new NdefMessage(new NdefRecord[]{NdefRecord.createMime(MIME_TYPE, adapter.getAddress().getBytes(ADDRESS_CHARSET))});
        if (nfc != null) {
            nfc.setPushMessage(message);
        }
        return message;
    }

    /**
     * Connects to the device whose address the message from prepare carries.
     */
    public static void join(final OnConnectedListener listener, NdefMessage message) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(new String(message.getRecords()[0].getPayload(), ADDRESS_CHARSET));
        listener.beforeConnect(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
                    // Discovery slows a connection down.
                    adapter.cancelDiscovery();
                    try {
                        socket.connect();
                    } catch (IOException e) {
                        socket.close();
                        throw e;
                    }
                    listener.onConnectionEstablished(socket, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public interface OnConnectedListener {

        void beforeConnect(boolean server);

        void onConnectionEstablished(BluetoothSocket socket, boolean serverConnectionThread);
    }
}
