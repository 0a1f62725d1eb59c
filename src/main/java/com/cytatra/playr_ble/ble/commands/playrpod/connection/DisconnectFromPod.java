/*
 * Queue command that disconnects the managed device, resolving at once if there is none. Built
 * with waitForEmptyCommandQueue true and with characteristics discovered, it instead schedules a
 * check 10000 ms later on the main thread that disconnects only if the PlayrBleManager command
 * queue is then empty, and resolves without waiting.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class DisconnectFromPod extends BleCommand {
    private boolean requireEmptyQueue;
    /**
     * Static, so one pending delayed disconnect is shared by every instance; scheduling a new one
     * cancels the old.
     */
    private static Handler mTimeoutHandler;
    private final String TAG = DisconnectFromPod.class.getSimpleName();

    public DisconnectFromPod(boolean waitForEmptyCommandQueue) {
        super(0);
        this.requireEmptyQueue = waitForEmptyCommandQueue;
    }

    public DisconnectFromPod() {
        this(false);
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        if (manager == null) {
            promise.resolve(this);
            return;
        }

        // Without discovered characteristics the wait is skipped and the device is disconnected
        // right away.
        if (requireEmptyQueue) {
            int timeout = 10000;
            if (manager.characteristicsDiscovered()) {
                disconnectIfQueueEmpty(manager, timeout);
                promise.resolve(this);
                return;
            }
        }

        disconnectFromPod(promise, manager);
    }

    private void disconnectFromPod(BlePromise<BleCommand> promise, BleDeviceInterface manager) {
        try {
            manager.disconnect();
            promise.resolve(this);
        } catch (Exception e) {
            // An exception from disconnect rejects the command instead of propagating.
            promise.reject(this);
        }
    }

    public void disconnectIfQueueEmpty(BleDeviceInterface device, int delay) {
        clearDisconnectTimer();

        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(() -> {
            // Nulled before the check runs so a later clearDisconnectTimer does nothing for a task
            // that already fired.
            mTimeoutHandler = null;
            if (PlayrBleManager.getInstance().isCommandQueueEmpty()) {
                Log.d(TAG, "Waited " + delay + " millis. No commands queued, disconnecting from device.");
                device.disconnect();
            } else {
                Log.d(TAG, "Commands in progress, skipping disconnect.");
            }
        }, delay);
    }

    public void clearDisconnectTimer() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
    }

}
