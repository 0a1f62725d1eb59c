/*
 * Base for pod commands that send one byte command to a device characteristic and settle the queue
 * promise from the outcome. A subclass sets commandId through setCommandId, can switch the target
 * with setWriteToFwCharacteristic, and execute then passes the bytes and this instance's write
 * options to the manager. The reply arrives in bytesReceived, which subclasses can override to
 * parse data, while every failure path goes through rejectPromise.
 */
package com.cytatra.playr_ble.ble.commands.playrpod;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commandqueue.BleWriteCharacteristicParams;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.utils.StringUtil;

public abstract class PlayrBleCommand extends BleCommand {
    // Placeholder pod passwords
    protected final byte[] playrPodPassword = new byte[]{1, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    protected final byte[] playertekPodPassword = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * Bytes actually sent: the chosen password prefix followed by the id, or the id alone for raw
     * commands; null until setCommandId runs.
     */
    protected byte[] commandId;

    private BleWriteCharacteristicParams writeParams = new BleWriteCharacteristicParams();

    public PlayrBleCommand(CommandListenType type, int retries, int timeoutInMillis) {
        this(type, retries, timeoutInMillis, false);
    }

    public PlayrBleCommand(CommandListenType type, int retries, int timeoutInMillis, boolean useMultipleCallbacks) {
        // Defaults to a 100 ms wait before each retry.
        this(type, retries, timeoutInMillis, useMultipleCallbacks, 100);
    }

    public PlayrBleCommand(CommandListenType type, int retries, int timeoutInMillis, boolean useMultipleCallbacks, int retryWaitMs) {
        super(retries, timeoutInMillis, retryWaitMs);

        // Only WRITE sets listenForWrites; writes go to the firmware characteristic only after
        // setWriteToFwCharacteristic(true, ...) is called.
        writeParams.listenForWrites = (type == CommandListenType.WRITE);
        writeParams.allowMultipleCallbacks = useMultipleCallbacks;
        writeParams.writeToFwCharacteristic = false;
    }

    protected void setCommandId(byte[] commandId) {
        setCommandId(commandId, false);
    }

    protected void setCommandId(byte[] commandId, boolean rawCommand) {
        setCommandId(commandId, rawCommand, false);
    }

    protected void setCommandId(byte[] commandId, boolean rawCommand, boolean useOldPodPassword) {
        byte[] passwordPrefix = playrPodPassword;
        if (useOldPodPassword) {
            passwordPrefix = playertekPodPassword;
        }
        // With rawCommand false and useOldPodPassword true, the sent bytes are
        // playertekPodPassword followed by commandId; with rawCommand true, useOldPodPassword has
        // no effect.
        this.commandId = !rawCommand ? StringUtil.appendByteArray(passwordPrefix, commandId) : commandId;
    }

    public void setWriteToFwCharacteristic(boolean binary, boolean noResponse) {
        writeParams.writeToFwCharacteristic = binary;
        writeParams.noResponse = noResponse;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        writeCharacteristic(promise, manager, deviceState);
    }

    protected void writeCharacteristic(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        // No id, no manager or undiscovered characteristics each fail the command before any write
        // is attempted.
        if (commandId == null || manager == null || !manager.characteristicsDiscovered()) {
            rejectPromise(promise);
            return;
        }

        BlePromise bytesPromise = new BlePromise<byte[]>() {
            @Override
            public synchronized void resolve(byte[] value) {
                bytesReceived(value, promise, manager, deviceState);
            }

            @Override
            public synchronized void reject(byte[] value) {
                rejectPromise(promise);
            }
        };

        // A false return means the write was not started, so the command is rejected without
        // waiting for a callback.
        if (!manager.writeCharacteristic(commandId, bytesPromise, writeParams)) {
            rejectPromise(promise);
        }
    }

    /**
     * Default ignores the reply bytes and resolves; an override takes over settling the queue
     * promise.
     */
    protected void bytesReceived(byte[] data, BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        promise.resolve(this);
    }

    protected void rejectPromise(BlePromise<BleCommand> promise) {
        promise.reject(this);
    }
}
