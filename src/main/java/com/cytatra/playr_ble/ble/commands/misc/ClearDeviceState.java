/*
 * Queue command that resets the shared device state through the PlayrBleManager singleton and then
 * resolves at once so the queue continues; it ignores the deviceState and manager it is handed.
 */
package com.cytatra.playr_ble.ble.commands.misc;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class ClearDeviceState extends BleCommand {
    final String TAG = ClearDeviceState.class.getSimpleName();

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        Log.d(TAG, "Clearing device state");
        PlayrBleManager.getInstance().resetDeviceState();
        promise.resolve(this);
    }
}
