/*
 * Base fragment that exchanges one byte array with a nearby device. NDEF messages from NFC go to
 * BluetoothConnector, which either joins or prepares a Bluetooth connection. onCreate joins when
 * the activity was started by an NDEF intent and otherwise prepares a message for the subclass.
 * Once a socket is reported, a CommunicationThread sends getByteArrayToSend and posts received
 * data to NfcHandler. NfcHandler maps the message codes back to the abstract callbacks on the
 * thread that created it.
 */
package com.evririo.internal.nfc;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.WindowManager;

import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.evririo.internal.nfc.bluetooth.BluetoothConnector;
import com.evririo.internal.nfc.core.Nfc;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class NfcExchangeBaseFragment extends BaseFragment implements BluetoothConnector.OnConnectedListener,
        Nfc.NfcCallback {

    /**
     * Message codes shared with CommunicationThread: BYTE_ARRAY carries the whole received
     * payload, BYTE_ARRAY_SIZE the 8-byte header, and BYTE_ARRAY_READ_COUNT one chunk's length in
     * arg1.
     */
    public static final int BYTE_ARRAY = 500;

    public static final int BYTE_ARRAY_SIZE = 501;

    public static final int BYTE_ARRAY_READ_COUNT = 502;

    public CommunicationThread connectedThread;

    /**
     * Time of the last onPause, checked in onNewIntent. It starts at 0, so the first NDEF intent
     * passes the 150 ms check.
     */
    private long lastPausedMillis;

    private Nfc nfc;

    private NfcHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining is turned on only for a top-level fragment, because a fragment nested in
        // another fragment cannot be retained.
        setRetainInstance(getParentFragment() == null);
        if (BTNFCUtils.isBluetoothEnabled()) {
            // Without Bluetooth the handler stays null and CommunicationThread posts nothing.
            handler = new NfcHandler(this);
        }
        try {
            // Any exception here is caught and printed, so creation carries on. That includes
            // indexing a null result when the NDEF extra is missing.
            if (BTNFCUtils.isBluetoothEnabled() && BTNFCUtils.isNfcEnabled(getApplicationContext())) {
                nfc = new Nfc(getActivity(), this);
                nfc.onCreate(getActivity());

                // An activity started by an NDEF intent joins using that intent's first message.
                // Otherwise this side prepares a message and hands it to onNdefMessageCreated.
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getActivity().getIntent().getAction())) {
                    BluetoothConnector.join(this, getNdefMessages(getActivity().getIntent())[0]);

                } else {
                    NdefMessage ndefMessage = BluetoothConnector.prepare(nfc, this);
                    onNdefMessageCreated(ndefMessage);
                }
            } else if (BTNFCUtils.isBluetoothEnabled()) {
                // With Bluetooth but no NFC, a message is still prepared, without an Nfc instance.
                NdefMessage ndefMessage = BluetoothConnector.prepare(null, this);
                onNdefMessageCreated(ndefMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void beforeConnect(boolean server) {
        Logger.d("before connect");
        onBeforeConnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("RESUME");
        if (BTNFCUtils.isBluetoothEnabled() && BTNFCUtils.isNfcEnabled(getApplicationContext()) && nfc != null) {
            nfc.onResume(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lastPausedMillis = System.currentTimeMillis();
        if (BTNFCUtils.isBluetoothEnabled() && BTNFCUtils.isNfcEnabled(getApplicationContext()) && nfc != null) {
            nfc.onPause(getActivity());
        }

    }

    @Override
    public void onConnectionEstablished(BluetoothSocket socket, boolean serverConnectionThread) {
        Logger.d("connection established");
        // The payload is fetched before the thread starts. write then runs on this caller's
        // thread, and each new connection replaces connectedThread.
        final byte[] byteArrayToSend = getByteArrayToSend();

        connectedThread = new CommunicationThread(socket, handler);
        connectedThread.start();
        connectedThread.write(byteArrayToSend);
    }

    public void onNewIntent(Intent intent) {
        if (BTNFCUtils.isBluetoothEnabled() && BTNFCUtils.isNfcEnabled(getApplicationContext()) && nfc != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                // NDEF intents arriving within 150 ms of the last pause are not joined and go to
                // nfc.onNewIntent instead; paused at 1000 and delivered at 1100 gives 100 ms. A
                // join uses the first message of the activity's own intent, not this argument, and
                // returns before nfc.onNewIntent.
                Long ms = System.currentTimeMillis() - lastPausedMillis;

                if (ms > 150 && getActivity() != null && getActivity().getIntent() != null) {
                    Logger.i("onnewintent join");
                    BluetoothConnector.join(this, getNdefMessages(getActivity().getIntent())[0]);
                    return;
                } else {
                    Logger.w("ms to low");
                }
            } else {
                Logger.w("wrong action");
            }
            nfc.onNewIntent(getActivity(), intent);
        } else {
            Logger.i("onNewIntent return - BT OR NFC DISABLED");
        }
    }

    /**
     * Returns null when the intent has no NDEF extra, so callers that index [0] need that extra
     * present.
     */
    protected NdefMessage[] getNdefMessages(Intent intent) {
        NdefMessage[] msgs = null;
        if (!intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            Logger.e("no ndef messages");
        } else {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            msgs = new NdefMessage[rawMsgs.length];

            for (int i = 0; i < rawMsgs.length; ++i) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        }

        return msgs;
    }

    /**
     * Wraps raw bytes as one NdefMessage; null, empty or malformed input gives null.
     */
    protected NdefMessage[] getNdefMessages(byte[] byteArray) {
        NdefMessage[] msgs = null;
        if (byteArray == null || byteArray.length == 0) {
            Logger.e("no ndef messages");

        } else {
            try {
                msgs = new NdefMessage[]{new NdefMessage(byteArray)};
            } catch (FormatException e) {
                e.printStackTrace();
            }
        }

        return msgs;
    }

    /**
     * Called once for each established connection. Returning null makes write send nothing, not
     * even a header.
     */
    public abstract byte[] getByteArrayToSend();

    /**
     * Fragment event thrown when a new ndef message has been created.
     *
     * @param message the newly created NDEF message
     */
    protected abstract void onNdefMessageCreated(NdefMessage message);

    public abstract void onBeforeConnect();

    /**
     * Receives everything read after the header, once per connection when reading ends or stalls.
     */
    public abstract void onByteArrayReceived(byte[] noticeToShare);

    /**
     * Gets the int decoded from the first four header bytes.
     */
    public abstract void onByteArraySizeReceived(final int byteArraySize);

    /**
     * Gets the byte count of one read of at most 256 bytes, not a running total.
     */
    public abstract void onByteArrayReadCount(final int len);

    private static class NfcHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep a destroyed fragment alive; once it is
         * collected, messages are dropped.
         */
        private final WeakReference<NfcExchangeBaseFragment> nfcFragmentReference;

        public NfcHandler(NfcExchangeBaseFragment nfcFragment) {
            nfcFragmentReference = new WeakReference<NfcExchangeBaseFragment>(nfcFragment);

        }

        @Override
        public void handleMessage(Message msg) {
            NfcExchangeBaseFragment nfcFragment = nfcFragmentReference.get();
            if (nfcFragment != null) {

                if (msg.what == BYTE_ARRAY_READ_COUNT) {
                    nfcFragment.onByteArrayReadCount(msg.arg1);
                }
                if (msg.what == BYTE_ARRAY_SIZE && msg.obj != null) {
                    final byte[] byteArrayTemp = (byte[]) msg.obj;
                    final ByteBuffer byteBuffer = ByteBuffer.wrap(byteArrayTemp);
                    // ByteBuffer.wrap reads big-endian, which matches the header that
                    // CommunicationThread.write produces.
                    final int byteArraySize = byteBuffer.getInt();
                    nfcFragment.onByteArraySizeReceived(byteArraySize);
                }
                if (msg.what == BYTE_ARRAY && msg.obj != null) {
                    final byte[] byteArrayTemp = (byte[]) msg.obj;
                    nfcFragment.onByteArrayReceived(byteArrayTemp);
                }
            }
        }
    }
}
