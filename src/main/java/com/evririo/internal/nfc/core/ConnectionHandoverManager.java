/*
 * Forwards each BluetoothConnector callback to every handover, in the order they were added. Each
 * handover gets the same socket, on the connector's background thread.
 */
package com.evririo.internal.nfc.core;

import android.bluetooth.BluetoothSocket;

import com.evririo.internal.nfc.bluetooth.BluetoothConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a connection set up through NFC (see BluetoothConnector) on to each of its handovers.
 */
public class ConnectionHandoverManager implements BluetoothConnector.OnConnectedListener {

    private final List<BluetoothConnector.OnConnectedListener> handovers = new ArrayList<>();

    /**
     * Adding the same handover twice makes it hear each callback twice.
     */
    protected void addConnectionHandover(BluetoothConnector.OnConnectedListener handover) {
        handovers.add(handover);
    }

    @Override
    public void beforeConnect(boolean server) {
        for (BluetoothConnector.OnConnectedListener handover : handovers) {
            handover.beforeConnect(server);
        }
    }

    @Override
    public void onConnectionEstablished(BluetoothSocket socket, boolean serverConnectionThread) {
        for (BluetoothConnector.OnConnectedListener handover : handovers) {
            handover.onConnectionEstablished(socket, serverConnectionThread);
        }
    }
}
