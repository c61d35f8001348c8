/*
 * NDEF handler contract adding a getter for the foreground NDEF message.
 */
package com.evririo.internal.nfc.ndefexchange;

import android.nfc.NdefMessage;

import com.evririo.internal.nfc.core.NdefHandler;

public interface NdefExchangeContract extends NdefHandler {

    NdefMessage getForegroundNdefMessage();

}
