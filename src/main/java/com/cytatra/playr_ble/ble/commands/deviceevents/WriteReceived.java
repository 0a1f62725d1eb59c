/*
 * Reports a finished characteristic write as a queued command. It passes the characteristic's
 * value to the optional write promise and resolves without checking the status, so a write
 * callback does not trigger a retry.
 */
package com.cytatra.playr_ble.ble.commands.deviceevents;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class WriteReceived extends DeviceEventCommand
{
    final String TAG = WriteReceived.class.getSimpleName();
    private BluetoothGattCharacteristic characteristic;
    private BlePromise<byte[]> writePromise;
    private int status;
    public WriteReceived(BluetoothGattCharacteristic characteristic, int status)
    {
        this.characteristic = characteristic;
        this.status = status;
        // Without a promise, execute only resolves the command.
        this.writePromise = null;
    }

    public WriteReceived(BluetoothGattCharacteristic characteristic, int status, BlePromise<byte[]> writePromise)
    {
        this.characteristic = characteristic;
        this.status = status;
        this.writePromise = writePromise;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise,BleDeviceInterface bdi, DeviceState deviceState)
    {
        Log.d(TAG, "onCharacteristicWrite");
        // The value is read from the characteristic when the queue reaches this command, not when
        // the write callback fired.
        if(writePromise != null)
            writePromise.resolve(characteristic.getValue());
        promise.resolve(this);

    }
}
