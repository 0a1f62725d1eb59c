/*
 * Callback that receives one pairing request's result: success, session number and error text.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;

public interface PairResponseListener {
    void onPairResponse(BleDeviceInterface bleDeviceInterface, boolean success, int sessionNumber, String errorMessage);
}
