/*
 * Acts as a process-wide singleton that coordinates BLE work through three BleCommandQueue
 * instances: top-level commands, sub commands, and device events raised by GATT callbacks. connect
 * attaches the same device to all three queues before starting the GATT connection, so queued
 * commands and events act on that device. A main-thread Handler provides a cancellation timer that
 * flushes the command and sub command queues after a delay and can then queue a follow-up command.
 * The context from setContext is passed to each connection, so it should be set before connect.
 */
package com.cytatra.playr_ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleCommandQueue;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.deviceevents.DeviceEventCommand;

public class PlayrBleManager {


    private static PlayrBleManager mInstance;
    private BluetoothAdapter mBluetoothAdapter = null;


    /**
     * The command queue
     */
    private @NonNull
    BleCommandQueue mCommandQueue;

    /**
     * Queue for device events
     */
    private @NonNull
    BleCommandQueue mDeviceEventQueue;

    /**
     * Queue for sub commands
     */
    private @NonNull
    BleCommandQueue mSubCommandQueue;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Handle queue cancellation
     */
    private Handler mTimeoutHandler;


    private PlayrBleManager() {
        mBluetoothAdapter = null;

        mCommandQueue = new BleCommandQueue("Playr Command Queue");
        // Only the device event queue is built with the extra true argument.
        mDeviceEventQueue = new BleCommandQueue("Playr Device Queue", true);
        mSubCommandQueue = new BleCommandQueue("Playr Sub Command Queue");
    }

    /**
     * The context that connections are made with.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance lazily on the first call, and later calls return that same object.
     */
    public static PlayrBleManager getInstance() {
        if (mInstance == null) {
            mInstance = new PlayrBleManager();
        }

        return mInstance;
    }

    public void cancelDiscovery() {
        // Without an adapter reference, this does nothing.
        if (mBluetoothAdapter != null) {
            this.mBluetoothAdapter.cancelDiscovery();
        }
    }


    /**
     * Connect the device to the command queue and execute it
     */
    public void connect(@NonNull BleDeviceInterface bleDevice, BlePromise connectPromise, boolean autoConnect) {
        // attach the device to the command queue
        mCommandQueue.setBleDevice(bleDevice);
        mSubCommandQueue.setBleDevice(bleDevice);
        mDeviceEventQueue.setBleDevice(bleDevice);

        // The queues get the device first, so events from the new connection have a device to act
        // on.
        bleDevice.connect(this.mContext, connectPromise, autoConnect);
    }

    public void queue(BleCommand command) {
        mCommandQueue.queue(command);
    }

    /**
     * Commands are queued one by one in argument order, each logged by its class name.
     */
    public void queue(BleCommand... command) {
        for (BleCommand cmd : command) {
            Log.d("PlayrBleManager - Queueing: ", cmd.getClass().getSimpleName());
            mCommandQueue.queue(cmd);
        }
    }

    /**
     * Sub commands go to their own queue, separate from top-level commands.
     */
    public void queueSubCommand(@NonNull BleCommand[] command) {
        for (BleCommand cmd : command) {
            Log.d("PlayrBleManager ", "Queueing SubCommand: " + cmd.getClass().getSimpleName());
            mSubCommandQueue.queue(cmd);
        }
    }

    /**
     * GATT callback events go only to the device event queue.
     */
    public void handleDeviceCommand(DeviceEventCommand command) {
        mDeviceEventQueue.queue(command);
    }

    public boolean isCommandQueueEmpty() {
        return mCommandQueue.isEmpty();
    }

    /**
     * Device events are kept; clearDeviceEventQueue handles those.
     */
    public void clearCommandQueue() {
        Log.d("PlayrBleManager", "Clearing command and sub command queue");
        mCommandQueue.clear();
        mSubCommandQueue.clear();
    }

    public void clearDeviceEventQueue() {
        Log.d("PlayrBleManager", "Clearing device event queue");
        mDeviceEventQueue.clear();
    }

    public void clearQueueDevice() {
        this.clearQueueDevice(false);
    }

    /**
     * By default only the device event queue forgets the device; with clearAll, the command and
     * sub command queues are detached too.
     */
    public void clearQueueDevice(boolean clearAll) {
        if (clearAll) {
            mCommandQueue.setBleDevice(null);
            mSubCommandQueue.setBleDevice(null);
        }


        mDeviceEventQueue.setBleDevice(null);
    }


    /**
     * Only one timer is live at a time, because starting one cancels the previous. For example,
     * startCancelTimer(5000, cmd) followed by startCancelTimer(2000, null) leaves a single 2000 ms
     * flush with no follow-up.
     */
    public void startCancelTimer(int delay, @Nullable final BleCommand afterQueueFlush) {
        //reset any existing timer
        this.clearCancelTimer();

        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(() -> {
            // Nulled first, so a later clearCancelTimer does nothing for a timer that has already
            // fired.
            mTimeoutHandler = null;

            this.clearCommandQueue();

            // Queued after the flush, so the flush cannot remove the follow-up command.
            if (afterQueueFlush != null) queue(afterQueueFlush);
        }, delay);
    }

    public void clearCancelTimer() {
        if (mTimeoutHandler != null) {

            // A null token removes every pending callback and message posted to this handler.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
    }

    /**
     * Resets device state on the command and sub command queues only; the device event queue is
     * left as it is.
     */
    public void resetDeviceState() {
        if (mCommandQueue != null) {
            mCommandQueue.clearDeviceState();
        }

        if (mSubCommandQueue != null) {
            mSubCommandQueue.clearDeviceState();
        }
    }
}
