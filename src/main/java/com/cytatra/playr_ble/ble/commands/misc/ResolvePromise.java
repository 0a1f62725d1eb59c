/*
 * Queue command that settles a React Native promise from the shared DeviceState: it clears the
 * manager's cancel timer, runs the optional parser and resolves with its result, or resolves with
 * null when no parser is set.
 */
package com.cytatra.playr_ble.ble.commands.misc;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.facebook.react.bridge.Promise;

public class ResolvePromise extends BleCommand {
    Promise reactPromise;
    DeviceStateParser deviceStateParser = null;

    public ResolvePromise(Promise reactPromise, DeviceStateParser deviceStateParser) {
        this.reactPromise = reactPromise;
        this.deviceStateParser = deviceStateParser;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        PlayrBleManager.getInstance().clearCancelTimer();

        Object result = null;

        if (deviceStateParser != null) {
            try {
                result = deviceStateParser.parse(deviceState);
            } catch (Exception e) {
                //handle custom reject reason
                String[] parts = e.getMessage().split(" Code: ");
                // The split on " Code: " lets a parser pass its own error code: "Bad data Code:
                // 12" gives parts ["Bad data", "12"], so the reject uses code "12" and message
                // "Bad data"; a message without the marker keeps code "0" and its whole text.
                Log.d("ResolvePromise", parts[0]);
                String errorCode = "0";
                if (parts.length >= 2) {
                    errorCode = parts[1].trim();
                }
                reactPromise.reject(errorCode, parts[0]);
                // Rejected, so not resolved as well; the queue still moves on.
                promise.resolve(this);
                return;
            }
        }

        reactPromise.resolve(result);
        promise.resolve(this);
    }
}
