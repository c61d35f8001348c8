/*
 * Exchanges NDEF messages over an established Bluetooth socket. Once BluetoothConnector reports a
 * connection, it starts a CommunicationThread, sends the contract's foreground message as bytes
 * and passes each byte array that comes back to the contract as a message. Both ends run the same
 * code and the server flag is not used, so each side sends and receives one message.
 */
package com.evririo.internal.nfc.ndefexchange;

import android.bluetooth.BluetoothSocket;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evririo.internal.nfc.CommunicationThread;
import com.evririo.internal.nfc.NfcExchangeBaseFragment;
import com.evririo.internal.nfc.bluetooth.BluetoothConnector;

/**
 * Swaps NDEF messages over Bluetooth instead of NFC push: sends the contract's foreground message
 * and hands the peer's message back to the contract.
 */
public class NdefBluetoothPushHandover implements BluetoothConnector.OnConnectedListener {

    private final NdefExchangeContract ndefExchange;

    public NdefBluetoothPushHandover(NdefExchangeContract ndefExchange) {
        this.ndefExchange = ndefExchange;
    }

    /**
     * Nothing needs preparing before the socket exists.
     */
    @Override
    public void beforeConnect(boolean server) {
    }

    @Override
    public void onConnectionEstablished(BluetoothSocket socket, boolean serverConnectionThread) {
        // Created for the main looper, so the contract gets peer messages on the main thread,
        // although this method runs on the connector's thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                byte[] bytes = (byte[]) msg.obj;
                // Other message kinds and null or empty payloads are dropped. Bytes that do not
                // parse as NDEF throw FormatException, which is logged and ignored.
                if (msg.what == NfcExchangeBaseFragment.BYTE_ARRAY && bytes != null && bytes.length > 0) {
                    try {
                        ndefExchange.handleNdefMessages(new NdefMessage[]{new NdefMessage(bytes)});
                    } catch (FormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        CommunicationThread thread = new CommunicationThread(socket, handler);
        // The thread is started before the write, so the reply can be read while this side sends.
        thread.start();
        thread.write(ndefExchange.getForegroundNdefMessage().toByteArray());
    }
}
