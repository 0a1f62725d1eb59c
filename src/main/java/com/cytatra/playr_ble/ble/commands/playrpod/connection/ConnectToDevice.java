/*
 * Queue command that asks the PlayrBleManager singleton to connect to one scanned device and
 * settles the queue promise from the connect result; a null device rejects immediately.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleDevice;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

/**
 * Connects to a given device with 2 retries and a 10000 ms timeout.
 */
public class ConnectToDevice extends BleCommand {

    private PlayrBleDevice playrBleDevice;

    public ConnectToDevice(PlayrBleDevice playrBleDevice) {
        super(2, 10000);
        this.playrBleDevice = playrBleDevice;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        Log.d("ConnectToDevice", "Connect to device called: " + playrBleDevice);
        if (playrBleDevice != null) {
            // Captured because inside the anonymous BlePromise below, this refers to that promise,
            // while the queue expects the command itself.
            ConnectToDevice command = this;
            BlePromise blePromise = new BlePromise() {
                @Override
                public void resolve(Object value) {
                    // Results are forwarded only while hasAlreadyCompleted() is false, so a late
                    // connect outcome settles nothing.
                    if (!hasAlreadyCompleted()) {
                        promise.resolve(command);
                    }
                }

                @Override
                public void reject(Object value) {
                    if (!hasAlreadyCompleted()) {
                        promise.reject(command);
                    }
                }
            };
            PlayrBleManager.getInstance().connect(playrBleDevice, blePromise, false);
        } else {
            promise.reject(this);
        }
    }
}
