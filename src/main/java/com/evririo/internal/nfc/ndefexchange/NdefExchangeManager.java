/*
 * Handover manager preset with one Bluetooth push handover built from the given NDEF exchange
 * contract.
 */
package com.evririo.internal.nfc.ndefexchange;

import com.evririo.internal.nfc.core.ConnectionHandoverManager;

public class NdefExchangeManager extends ConnectionHandoverManager {

    public NdefExchangeManager(NdefExchangeContract ndefExchange) {
        addConnectionHandover(new NdefBluetoothPushHandover(ndefExchange));
    }
}
