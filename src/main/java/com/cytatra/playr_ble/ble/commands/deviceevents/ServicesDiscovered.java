/*
 * Completes a connection after service discovery. It finds the service and its characteristics by
 * the device's UUIDs, stores them on the device, enables notifications, and resolves the connect
 * promise with null before resolving itself. If characteristics are already stored, it only
 * re-enables notifications and resolves. Missing arguments, a missing service or required
 * characteristic, or an exception reject both the connect promise and the command.
 */
package com.cytatra.playr_ble.ble.commands.deviceevents;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceUUIDContainer;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class ServicesDiscovered extends DeviceEventCommand
{
    final String TAG = ServicesDiscovered.class.getSimpleName();
    private BluetoothGatt gatt;
    private BlePromise connectedPromise;

    public ServicesDiscovered(BluetoothGatt gatt, BlePromise connectedPromise)
    {
        this.gatt = gatt;
        this.connectedPromise = connectedPromise;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface bdi, DeviceState deviceState)
    {
        Log.d(TAG, "Discovered services");
        if (bdi != null && gatt != null && connectedPromise != null)
        {
            // When characteristics are already stored, the service lookup is skipped entirely.
            if(bdi.characteristicsDiscovered())
            {
                bdi.setReadNotifications(true);
                bdi.setWriteNotifications(true);
                connectedPromise.resolve(null);
                bdi.clearConnectPromise();
                promise.resolve(this);
                return;
            }

            try
            {
                BleDeviceUUIDContainer uuidContainer = bdi.getUUIDContainer();

                // A null service falls through to the rejection at the end.
                BluetoothGattService playrService = gatt.getService(uuidContainer.service);
                if (playrService != null)
                {
                    // Successfully grabbed the service, now try to grab the characteristics we need.
                    BluetoothGattCharacteristic identifier = playrService.getCharacteristic(uuidContainer.characteristicIdentifier);
                    BluetoothGattCharacteristic write = playrService.getCharacteristic(uuidContainer.characteristicWrite);
                    BluetoothGattCharacteristic read = playrService.getCharacteristic(uuidContainer.characteristicRead);
                    BluetoothGattCharacteristic fwWrite = playrService.getCharacteristic(uuidContainer.characteristicFwWrite);
                    BluetoothGattCharacteristic fwRead = playrService.getCharacteristic(uuidContainer.characteristicFwRead);

                    // Only identifier, write and read are required; the two firmware
                    // characteristics may be null when passed to setCharacteristics.
                    if (identifier != null && write != null && read != null)
                    {
                        bdi.setCharacteristics(identifier, write, read, fwWrite, fwRead);
                        bdi.setWriteNotifications(true);
                        bdi.setReadNotifications(true);

                        Log.d(TAG, "All characteristics set");
                        connectedPromise.resolve(null);
                        // The device drops its connect promise only after that promise has been
                        // resolved, on this path and on the early return above.
                        bdi.clearConnectPromise();
                        promise.resolve(this);
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, e.toString());

            }
        }

        // Reached from every failed check, including a null device or gatt, whenever a connect
        // promise was given. The device's reference to the connect promise is not cleared on this
        // path.
        if (connectedPromise != null)
            connectedPromise.reject(null);
        promise.reject(this);
    }
}
