/*
 * Tears down a device connection as a queued command. It turns off read and write notifications,
 * disconnects and closes the GATT handle, resets the stored characteristics, clears the manager's
 * queue device and resolves. It rejects instead if neither a device nor a handle is given, or if
 * any step throws.
 */
package com.cytatra.playr_ble.ble.commands.deviceevents;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class DisconnectBleDevice extends DeviceEventCommand
{
    final String TAG = DisconnectBleDevice.class.getSimpleName();
    private BluetoothGatt gatt;

    public DisconnectBleDevice(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }
    @Override
    public void execute(final BlePromise<BleCommand> promise, final BleDeviceInterface bdi, DeviceState deviceState)
    {
        Log.d(TAG, "Disconnecting");
        // Rejects only when both are null. With only a gatt, the gatt is closed, the queue device
        // is cleared and the command resolves.
        if (bdi == null && this.gatt == null)
        {
            promise.reject(this);
        }
        else
        {
            try
            {
                if(bdi != null)
                {
                    bdi.setReadNotifications(false);
                    bdi.setWriteNotifications(false);
                    if (this.gatt != null)
                    {
                        this.gatt.disconnect();
                        this.gatt.close();
                    }

                    // Runs after the handle is closed, so the device holds no characteristics once
                    // this command resolves.
                    bdi.resetCharacteristics();
                }
                else if (this.gatt != null)
                {
                    this.gatt.disconnect();
                    this.gatt.close();
                }
                // Runs on both branches, so the manager's queue device is cleared even when only a
                // gatt handle was given.
                PlayrBleManager.getInstance().clearQueueDevice();
                promise.resolve(this);
            }
            catch (Exception e)
            {
                // Any exception rejects the command, even after a partial teardown. The default
                // zero retries mean the queue moves on without repeating the steps.
                Log.d(TAG, e.toString());
                promise.reject(this);
            }
        }
    }
}
