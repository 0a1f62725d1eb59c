package com.cytatra.playr_ble.ble.commands.playrpod.reads;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrFirmwareText;

/**
 * Reads the firmware text in parts. The first request sends 0x2E 0x00, and each later part is
 * requested with 0x2E 0x01 until the text is ready or reports an error.
 */
public class GetFirmware extends PlayrBleCommand {
    private final String TAG = GetFirmware.class.getSimpleName();

    PlayrFirmwareText firmware;

    private final byte[] firmwareFirstCommandBytes = { 0x2E, 0x00 };
    private final byte[] firmwareSecondCommandBytes = { 0x2E, 0x01 };

    public GetFirmware() {
        super(CommandListenType.READ, 3, 10000);
        setCommandId(firmwareFirstCommandBytes);
    }

    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        Log.d(TAG, "Request PlayrFirmwareText");
        // A new buffer on every execute means a repeated run never appends to bytes left over from
        // an earlier attempt, and it asks for the text from its first part again.
        firmware = new PlayrFirmwareText();
        setCommandId(firmwareFirstCommandBytes);
        super.execute(promise, device, state);
    }

    protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        try {
            firmware.appendBytes(bytes);
            if (firmware.errorOccurred()) {
                promise.reject(this);
            } else if (firmware.isReady()) {
                state.firmware = firmware;
                Log.d(TAG, state.firmware.toString());
                promise.resolve(this);
            } else {
                // Not complete yet: request the next part of the firmware text
                setCommandId(firmwareSecondCommandBytes);
                // The same promise stays open across follow-up requests. It settles only when the
                // text is complete or fails.
                this.writeCharacteristic(promise, device, state);
            }

        }catch (Exception e) {
            promise.reject(this);
        }
    }
}
