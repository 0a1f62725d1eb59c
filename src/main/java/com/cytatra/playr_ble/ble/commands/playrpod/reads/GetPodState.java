/*
 * Reads the pod's current state: the constructor fixes the command bytes once, and when the reply
 * arrives, bytesReceived copies its first byte into the shared DeviceState and then resolves the
 * promise, or rejects it if reading the byte fails.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.reads;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;

/**
 * Reads the current pod state (command 0x24, sub-command 0x01) and stores the first response byte.
 */
public class GetPodState extends PlayrBleCommand {
    private final String TAG = GetPodState.class.getSimpleName();

    private final byte[] commandBytes = { 0x24, 0x01 };

    public GetPodState() {
        super(CommandListenType.READ, 2, 5000);
        setCommandId(commandBytes);
    }

    protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        try {
            // An empty reply throws ArrayIndexOutOfBoundsException here, and a null one throws
            // NullPointerException; the catch turns either into a rejection. Bytes after the first
            // are ignored.
            state.podCurrentState = bytes[0];
            Log.d(TAG, "Current Pod State: " + state.podCurrentState);
            promise.resolve(this);
        } catch(Exception e) {
            promise.reject(this);
        }
    }
}
