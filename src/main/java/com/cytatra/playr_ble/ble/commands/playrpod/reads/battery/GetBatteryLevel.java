/*
 * Reads the battery level by sending command 0x24 with sub-command 0x00, the same command as the
 * pod-state read but with a different second byte. The whole reply is handed to PlayrBattery,
 * whose result replaces DeviceState.battery before the promise resolves.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.reads.battery;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrBattery;

public class GetBatteryLevel extends PlayrBleCommand {
    private final String TAG = GetBatteryLevel.class.getSimpleName();

    private final byte[] commandBytes = { 0x24, 0x00 };

    public GetBatteryLevel() {
        super(CommandListenType.READ, 2, 5000);
        setCommandId(commandBytes);
    }

    protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        try {
            // If the PlayrBattery constructor throws, this assignment never happens, so state
            // keeps its previous battery value and the promise is rejected.
            state.battery = new PlayrBattery(bytes);
            Log.d(TAG, state.battery.toString());
            promise.resolve(this);
        } catch (Exception e) {
            promise.reject(this);
        }
    }
}
