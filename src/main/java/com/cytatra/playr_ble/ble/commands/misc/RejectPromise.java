/*
 * Queue command that rejects a React Native promise with code "0" and the stored reason, after
 * clearing the manager's cancel timer.
 */
package com.cytatra.playr_ble.ble.commands.misc;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.facebook.react.bridge.Promise;

public class RejectPromise extends BleCommand {
    private String reason;
    private Promise reactPromise;

    public RejectPromise(com.facebook.react.bridge.Promise reactPromise, String reason) {
        this.reactPromise = reactPromise;
        this.reason = reason;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        PlayrBleManager.getInstance().clearCancelTimer();
        reactPromise.reject("0", reason);
        // The queue promise is resolved, not rejected, so the queue moves on even though the
        // caller's promise failed.
        promise.resolve(this);
    }

    /**
     * Takes effect only if called before execute runs.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }
}
