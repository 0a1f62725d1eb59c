/*
 * Delivers a notified characteristic value to its read promise as a queued command. Only the read,
 * firmware read and identifier characteristics are handled; any other characteristic, a missing
 * device or promise, or an exception rejects the command. In single-response mode the device's
 * read promise for that characteristic is cleared before the value is passed on. In
 * multiple-response mode a class-wide last value filters out repeated packets.
 */
package com.cytatra.playr_ble.ble.commands.deviceevents;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceUUIDContainer;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

import java.util.Arrays;
import java.util.UUID;

public class ReadReceived extends DeviceEventCommand
{
    final String TAG = ReadReceived.class.getSimpleName();
    private BluetoothGattCharacteristic characteristic;
    private BlePromise<byte[]> readPromise;
    /**
     * When true, the read promise stays registered and may receive several values; when false, it
     * receives one value and is then cleared from the device.
     */
    private boolean multipleResponses;

    public ReadReceived(BluetoothGattCharacteristic characteristic, BlePromise<byte[]> readPromise, boolean multipleResponses)
    {
        this.characteristic = characteristic;
        this.readPromise = readPromise;
        this.multipleResponses = multipleResponses;

    }

    private final static byte[] emptyByteArray = new byte[]{};
    private final static byte[] zeroByteArray = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    /**
     * Shared by every instance, so the duplicate filter compares against the last value delivered
     * by any ReadReceived, not only by the same promise. clearLastReceivedPacket resets it to
     * empty.
     */
    private static byte[] lastReceived = emptyByteArray;
    @Override
    public void execute(BlePromise<BleCommand> promise,BleDeviceInterface bdi, DeviceState deviceState)
    {
        Log.d(TAG, "onCharacteristicChanged");
          if (bdi != null && readPromise != null)
          {
              try
              {
                  BleDeviceUUIDContainer uuidContainer = bdi.getUUIDContainer();
                  UUID characteristicUuid = characteristic.getUuid();
                  // Firmware read values bypass the duplicate filter below.
                  final boolean isFwCharacteristic = characteristicUuid.equals(uuidContainer.characteristicFwRead);
                  if (isFwCharacteristic ||
                          characteristicUuid.equals(uuidContainer.characteristicRead) ||
                          characteristicUuid.equals(uuidContainer.characteristicIdentifier)
                          )
                  {
                      // This is the callback triggered when we get back response info.
                      byte[] newValue = characteristic.getValue();

                      //Are we keeping the read promise after we resolve for this characteristic?
                      if(!multipleResponses)
                      {
                          //if we don't want ot keep it, then clear it.
                          bdi.clearReadPromise(characteristicUuid);
                          readPromise.resolve(newValue);
                      }
                      else
                      {
                          //else, send the event back to the callback.
                          if (isFwCharacteristic || !Arrays.equals(newValue, lastReceived) || Arrays.equals(newValue, zeroByteArray))
                          {
                              // Example: receiving A, A, B delivers A and then B, and the second A
                              // is dropped. A value of twenty zero bytes is delivered every time,
                              // even when it repeats.
                              lastReceived = newValue;
                              readPromise.resolve(newValue);
                          }
                      }
                      // The command resolves whether or not the value was passed on, so a filtered
                      // duplicate still lets the queue advance.
                      promise.resolve(this);
                      return;
                  }
              }
              catch (Exception e)
              {
                  Log.d(TAG, e.toString());
              }
          }
          // Also reached when the characteristic matches none of the three UUIDs.
          promise.reject(this);
    }

    public static void clearLastReceivedPacket()
    {
        lastReceived = emptyByteArray;
    }
}
