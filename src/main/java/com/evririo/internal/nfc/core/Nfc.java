/*
 * Wraps NFC for one activity, which must forward onCreate, onResume, onPause and onNewIntent to it
 * in that lifecycle order. onCreate builds the pending intent that onResume's foreground dispatch
 * sends discovered tags back through, and onNewIntent unpacks them. NDEF messages go to the
 * callback on the calling thread; each tag goes to a new thread that reports it and, if a write
 * message is set, writes it and reports a status. With no NFC adapter the lifecycle calls do
 * nothing.
 */
package com.evririo.internal.nfc.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;

import java.io.IOException;

/**
 * NFC for one screen: while resumed it receives every tag and NDEF message (foreground dispatch),
 * pushes its NDEF message to a peer and, in tag write mode, writes its message to each tag.
 */
public class Nfc {

    /**
     * Statuses given to OnTagWriteListener.onTagWrite; they are private, so listeners see only the
     * int.
     */
    private static final int TAG_WRITE_OK = 0;
    private static final int TAG_WRITE_READ_ONLY = 1;
    private static final int TAG_WRITE_TOO_BIG = 2;
    private static final int TAG_WRITE_BAD_FORMAT = 3;
    private static final int TAG_WRITE_IO_ERROR = 4;

    private final NfcAdapter adapter;
    private final NfcCallback callback;
    private OnTagWriteListener onTagWriteListener;
    private NdefMessage tagWriteMessage;
    /**
     * Kept so onResume can apply it again, because setPushMessage passes a message to the adapter
     * only while resumed.
     */
    private NdefMessage pushMessage;
    private PendingIntent pendingIntent;
    /**
     * Set only between onResume and onPause, and only when an adapter exists.
     */
    private Activity resumedActivity;

    public Nfc(Activity activity, NfcCallback callback) {
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
        this.callback = callback;
    }

    public void onCreate(Activity activity) {
        if (adapter != null) {
            // Tags found while the screen is shown come back to this activity through onNewIntent.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Registered here so that push-complete events reach the callback for as long as the
            // activity lives.
            pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
            adapter.setOnNdefPushCompleteCallback(callback, activity);
        }
    }

    public void onResume(Activity activity) {
        if (adapter != null) {
            // Null filters and tech lists send every tag found while this activity is in front to
            // it. This needs pendingIntent from onCreate.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            adapter.setNdefPushMessage(pushMessage, activity);
            resumedActivity = activity;
        }
    }

    public void onPause(Activity activity) {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
            resumedActivity = null;
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Present only when the tag or peer carried NDEF data, so other intents skip the callback.
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages != null) {
            NdefMessage[] messages = new NdefMessage[rawMessages.length];
            for (int i = 0; i < rawMessages.length; i++) {
                messages[i] = (NdefMessage) rawMessages[i];
            }
            callback.handleNdefMessages(messages);
        }
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            // Tag I/O blocks, so the tag is handled off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onTagDiscovered(tag);
                    // Write mode lasts for every later tag until enableTagWriteMode(null).
                    if (tagWriteMessage != null) {
                        int status = writeTag(tagWriteMessage, tag);
                        // The listener is called on the tag thread, not the main thread.
                        if (onTagWriteListener != null) onTagWriteListener.onTagWrite(status);
                    }
                }
            }).start();
        }
    }

    /**
     * The message is pushed to a peer device held against this one while the screen is resumed.
     */
    public void setPushMessage(NdefMessage message) {
        this.pushMessage = message;
        if (adapter != null && resumedActivity != null) {
            adapter.setNdefPushMessage(message, resumedActivity);
        }
    }

    public void enableTagWriteMode(NdefMessage message) {
        this.tagWriteMessage = message;
    }

    public void setOnTagWriteListener(OnTagWriteListener onTagWriteListener) {
        this.onTagWriteListener = onTagWriteListener;
    }

    /**
     * Writes to an NDEF tag, or formats a blank one with the message.
     */
    private static int writeTag(NdefMessage message, Tag tag) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                // Checks run only after connect, and every path out of the inner try closes the
                // tag, including early returns.
                ndef.connect();
                try {
                    if (!ndef.isWritable()) return TAG_WRITE_READ_ONLY;
                    // A tag holding at most 137 bytes gets TAG_WRITE_TOO_BIG for a 200-byte
                    // message, and nothing is written.
                    if (ndef.getMaxSize() < message.toByteArray().length) return TAG_WRITE_TOO_BIG;
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
                return TAG_WRITE_OK;
            }
            // A tag without NDEF is formatted with the message instead; if it supports neither, it
            // counts as a bad format.
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable == null) return TAG_WRITE_BAD_FORMAT;
            formatable.connect();
            try {
                formatable.format(message);
            } finally {
                formatable.close();
            }
            return TAG_WRITE_OK;
        } catch (FormatException e) {
            e.printStackTrace();
            return TAG_WRITE_BAD_FORMAT;
        } catch (IOException e) {
            e.printStackTrace();
            return TAG_WRITE_IO_ERROR;
        }
    }

    /**
     * One object receives NDEF messages, push-complete events registered in onCreate and
     * discovered tags.
     */
    public interface NfcCallback extends NdefHandler, NfcAdapter.OnNdefPushCompleteCallback {

        void onTagDiscovered(Tag tag);
    }

    public interface OnTagWriteListener {

        void onTagWrite(int status);
    }
}
