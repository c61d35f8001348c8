package com.evririo.internal.nfc.core;

import android.nfc.NdefMessage;

/**
 * Receives the NDEF messages read from a tag or a peer.
 */
public interface NdefHandler {

    void handleNdefMessages(NdefMessage[] messages);
}
