/*
 * Handles a reported connection state change as a queued command. On connect with a connect
 * promise, it starts service discovery. On disconnect, it either schedules a reconnect or turns
 * off notifications, resets the characteristics and clears the manager's queue device. Other
 * states are only logged. The command resolves unless the device is null or an exception is
 * thrown.
 */
package com.cytatra.playr_ble.ble.commands.deviceevents;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.utils.PodUtil;

public class StateChanged extends DeviceEventCommand
{
    final String TAG = StateChanged.class.getSimpleName();
    private BluetoothGatt gatt;
    private int status, newState;
    private BlePromise<Object> connectPromise;

    public StateChanged( BluetoothGatt gatt, int status, int newState, BlePromise<Object> connectPromise)
    {
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
        this.connectPromise = connectPromise;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface bdi, DeviceState deviceState)
    {
        Log.d(TAG, "onCharacteristicWrite");
        if ( bdi != null)
        {
            try
            {
                switch (newState)
                {
                    case BluetoothGatt.STATE_CONNECTED:
                    {
                        if(connectPromise != null)
                        {
                            //manually discover the services on connect.
                            Log.d(TAG, bdi.getName() + " connected");
                            // Android reports the result later through the onServicesDiscovered
                            // callback. A connect without a promise is only logged.
                            gatt.discoverServices();
                        }
                        break;
                    }
                    case BluetoothGatt.STATE_DISCONNECTED:
                    {
                        // Example: status 8 with a connect promise and a name for which isRonPod
                        // is false schedules a reconnect on the main thread 300 ms later. A status
                        // equal to STATE_DISCONNECTED, no promise, or isRonPod true takes the
                        // cleanup branch instead.
                        boolean ronPod = PodUtil.isRonPod(bdi.getName());

                        //disconnected while connecting or connected.
                        if(status != BluetoothGatt.STATE_DISCONNECTED && connectPromise != null && !ronPod)
                        {
                            //disconnected while trying to connect, retry.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> PlayrBleManager.getInstance().connect(bdi, connectPromise, false), 300);
                        }
                        else
                        {
                            //normal disconnection, clean up.
                            bdi.setReadNotifications(false);
                            bdi.setWriteNotifications(false);
                            bdi.resetCharacteristics();
                            // The isRonPod result is passed on to clearQueueDevice.
                            PlayrBleManager.getInstance().clearQueueDevice(ronPod);
                        }

                        // For those devices, disconnect is also called on the device itself, after
                        // either branch.
                        if(ronPod)
                        {
                            bdi.disconnect();
                        }

                        Log.d(TAG, bdi.getName() + " disconnected");
                        break;
                    }
                    default:
                    {
                        Log.d(TAG, bdi.getName() + " - connection changed from: " + status + " to " + newState);
                        break;
                    }
                }
                // Resolves right after starting discovery or scheduling a reconnect; it does not
                // wait for either to finish.
                promise.resolve(this);
                return;
            }
            catch (Exception e)
            {
                Log.d(TAG, e.toString());
            }
        }
        promise.reject(this);
    }
}
