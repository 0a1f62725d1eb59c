/*
 * Operations the commands need from one device: connecting with a promise, turning notifications
 * on the read and write characteristics on or off, writing bytes and registering promises for the
 * replies, and holding the characteristics found during service discovery. The event commands use
 * it to store or reset those characteristics and to drop the connect and read promises once those
 * have been settled.
 */
package com.cytatra.playr_ble.ble.commandqueue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

public interface BleDeviceInterface
{
    void connect(Context ctx, BlePromise connectPromise, boolean emitPromiseNow);
    void disconnect();
    void clearConnectPromise();
    boolean characteristicsDiscovered();
    void setCharacteristics(BluetoothGattCharacteristic identifier,
                            BluetoothGattCharacteristic write,
                            BluetoothGattCharacteristic read,
                            BluetoothGattCharacteristic fwWrite,
                            BluetoothGattCharacteristic fwRead
    );
    void resetCharacteristics();
    boolean setWriteNotifications(boolean shouldEnable);
    boolean setReadNotifications(boolean shouldEnable);
    BleDeviceUUIDContainer getUUIDContainer();
    public String getDeviceUUID();
    public String getName();
    public void setDeviceUUID(String deviceUUID);
    public String getMacAddress();
    boolean requestUUID(BlePromise<byte[]>promise);
    boolean writeCharacteristic(byte[] writeData, BlePromise<byte[]> readPromise, BleWriteCharacteristicParams params);
    public void clearReadPromise(UUID fromCharacteristic);
    public void clearReadPromise();
}
