/*
 * Queue command that holds a duration as its timeout with zero retries; execute only logs that
 * duration and leaves the queue promise unsettled, starting no timer of its own.
 */
package com.cytatra.playr_ble.ble.commands.misc;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class WaitForMs extends BleCommand {
    public WaitForMs(int milliseconds) {
        super(0, milliseconds);
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        Log.d("WaitForMs", "Waiting for " + getTimeoutInMillis());
    }
}
