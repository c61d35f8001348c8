/*
 * Sends one length-prefixed byte array over a Bluetooth socket and passes whatever the peer sends
 * to a Handler. write frames outgoing data with an 8-byte header. run starts a StreamingThread
 * that reads the peer's header and then buffers every later chunk, posting progress messages. run
 * polls the time of the last payload read and, once it is a second old, calls finish to post the
 * buffered bytes. finish also runs when reading fails, and its flag lets the final message go out
 * once.
 */
package com.evririo.internal.nfc;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CommunicationThread extends Thread {

    /**
     * Left null if the socket's streams cannot be obtained in the constructor.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private final Handler handler;
    private BluetoothSocket socket;

    private static final int BYTE_ARRAY_SIZE_CAPACITY = 8;

    // last created instance, exposed through getInstance()
    private static CommunicationThread communicationThread;

    public CommunicationThread(BluetoothSocket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
        try {
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each new instance replaces the one returned by getInstance.
        communicationThread = this;
    }

    public static CommunicationThread getInstance() {
        return communicationThread;
    }

    @Override
    public void run() {
        final StreamingThread streamingThread = new StreamingThread(inputStream, handler);
        streamingThread.start();

        // The timestamp starts when StreamingThread is built and only payload reads refresh it, so
        // the peer has about a second to begin. The loop checks every 250 ms and ends at the first
        // gap of a second or more.
        while (System.currentTimeMillis() - streamingThread.getLastReadTimestamp() < 1000) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        streamingThread.finish();
    }

    public void write(byte[] bytes) {
        try {
            if (bytes == null) {
                // Null sends neither a header nor data.
                outputStream.write(new byte[0]);
            } else {
                // The header is 8 bytes: the length as a big-endian int, then four zero bytes. A
                // 300-byte payload is preceded by 00 00 01 2C 00 00 00 00.
                final ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_ARRAY_SIZE_CAPACITY);
                byteBuffer.putInt(bytes.length);
                final byte[] byteArraySize = byteBuffer.array();
                outputStream.write(byteArraySize);
                outputStream.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each close helper swallows errors and nulls its field, so a second call does nothing.
     */
    public void resetConnection() {

        closeInput();

        closeOutput();

        closeSocket();
    }

    protected void closeInput() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }
    }

    protected void closeOutput() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }
    }

    protected void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
    }

    private static class StreamingThread extends Thread {

        private final InputStream inputStream;
        private final Handler handler;
        private long lastReadTimestamp;

        private ByteArrayOutputStream baos;
        private boolean finished;

        public StreamingThread(InputStream inputStream, Handler handler) {
            this.inputStream = inputStream;
            this.handler = handler;
            lastReadTimestamp = System.currentTimeMillis();
        }

        /**
         * Synchronized and guarded by finished, so the idle timeout in run and the read-failure
         * path cannot both post BYTE_ARRAY. The NullPointerException catch covers a null handler,
         * which the fragment leaves unset when Bluetooth is off.
         */
        public synchronized void finish() {
            if (finished) {
                return;
            }
            finished = true;
            try {
                handler.obtainMessage(NfcExchangeBaseFragment.BYTE_ARRAY, -1, -1, baos.toByteArray()).sendToTarget();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            baos = new ByteArrayOutputStream();
            try {
                int n;
                byte[] buffer;
                // read the byte array size header first
                final byte[] byteArraySizeBytes = new byte[BYTE_ARRAY_SIZE_CAPACITY];
                int headerRead = 0;
                // Loops because read may return fewer bytes than asked; at end of stream it stops
                // early and leaves the rest of the header zero.
                while (headerRead < BYTE_ARRAY_SIZE_CAPACITY
                        && (n = inputStream.read(byteArraySizeBytes, headerRead, BYTE_ARRAY_SIZE_CAPACITY - headerRead)) != -1) {
                    headerRead += n;
                }
                handler.obtainMessage(NfcExchangeBaseFragment.BYTE_ARRAY_SIZE, -1, -1, byteArraySizeBytes).sendToTarget();

                // read the array
                buffer = new byte[256];
                // Reads until end of stream or an error, not up to the announced length. Each
                // chunk's size is posted and the idle timer reset before the chunk is buffered.
                while ((n = inputStream.read(buffer)) != -1) {
                    handler.obtainMessage(NfcExchangeBaseFragment.BYTE_ARRAY_READ_COUNT, n, -1, null).sendToTarget();
                    lastReadTimestamp = System.currentTimeMillis();
                    baos.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }

        public long getLastReadTimestamp() {
            return lastReadTimestamp;
        }
    }


}
