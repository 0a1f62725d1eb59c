/*
 * Represents one BLE peripheral found by a scan, wrapping its BluetoothDevice and, once connect
 * runs, its GATT connection. Each GATT callback wraps its arguments in a device event command
 * (StateChanged, WriteReceived, ReadReceived, ServicesDiscovered) and queues it on PlayrBleManager
 * instead of acting directly. The promises held in mConnectPromise, mReadPromise and
 * mIdentifierPromise are the shared state that links outgoing requests to those events.
 * writeCharacteristic and requestUUID set them, along with the mode flags, before starting the
 * GATT operation. setCharacteristics must run before writes or notification changes can succeed,
 * and resetCharacteristics undoes it.
 */
package com.cytatra.playr_ble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceUUIDContainer;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commandqueue.BleWriteCharacteristicParams;
import com.cytatra.playr_ble.ble.commands.deviceevents.DisconnectBleDevice;
import com.cytatra.playr_ble.ble.commands.deviceevents.ReadReceived;
import com.cytatra.playr_ble.ble.commands.deviceevents.ServicesDiscovered;
import com.cytatra.playr_ble.ble.commands.deviceevents.StateChanged;
import com.cytatra.playr_ble.ble.commands.deviceevents.WriteReceived;
import com.cytatra.playr_ble.ble.utils.PodUtil;

import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class PlayrBleDevice implements Comparable<PlayrBleDevice>, BleDeviceInterface {
    private final static String TAG = PlayrBleDevice.class.getSimpleName();

    /**
     * One fixed set of service, descriptor and characteristic UUIDs is shared by every instance;
     * the 00002902 entry is the standard Client Characteristic Configuration descriptor.
     */
    private final static BleDeviceUUIDContainer UUIDs = new BleDeviceUUIDContainer(UUID.fromString("D973F3E0-B19E-11E2-9E96-0800200C9A67"),
         UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
         UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A6A"),
         UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A69"),
         UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A68"),
         UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A6C"),
         UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A6B"));


    private @NonNull final BluetoothDevice mDevice;
    /**
     * Starts empty rather than null; only setDeviceUUID replaces it.
     */
    private @NonNull String mDeviceUUID = "";
    private String mName;
    private String mMacAddress;
    private int mRssi;


    /**
     * Holds the promise for the current command write; it is cleared again when the GATT write
     * fails to start.
     */
    private BlePromise<byte[]> mReadPromise = null;
    /**
     * Holds the pending identifier read started by requestUUID; handleRead routes identifier
     * characteristic data here instead of to mReadPromise.
     */
    private BlePromise<byte[]> mIdentifierPromise = null;
    /**
     * Handed to every StateChanged and ServicesDiscovered event; resetCharacteristics drops it.
     */
    private BlePromise<Object> mConnectPromise = null;

    private BluetoothGattCharacteristic mIdentifierCharacteristic;
    private BluetoothGattCharacteristic mCommandWriteCharacteristic;
    private BluetoothGattCharacteristic mCommandReadCharacteristic;
    private BluetoothGattCharacteristic mCommandFwWriteCharacteristic;
    private BluetoothGattCharacteristic mCommandFwReadCharacteristic;

    private boolean mIsCharacteristicSet = false;
    /**
     * Copied from the last request and passed to each ReadReceived that handleRead builds.
     */
    private boolean mExpectMultipleResponses = false;
    /**
     * While true, write completions carry mReadPromise and handleRead ignores every read and
     * notification.
     */
    private boolean mListenForWrites = false;

    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Starts at -128, so any reading above -128 replaces it; update only ever raises it.
     */
    private int mHighestRssi = -128;

    /**
     * The BluetoothDevice is fixed by the first scan result; update fills in the name, address and
     * RSSI.
     */
    public PlayrBleDevice(@NonNull ScanResult scanResult) {
        this.mDevice = scanResult.getDevice();
        this.update(scanResult);
    }

    @Override
    public String getName() {
        return this.mName;
    }


    @Override
    public void setDeviceUUID(@NonNull String uuid) {
        this.mDeviceUUID = uuid;
    }

    @Override
    public @NonNull String getDeviceUUID() {
        return this.mDeviceUUID;
    }

    @Override
    public String getMacAddress() {
        return this.mMacAddress;
    }

    public int getRssi() {
        return this.mRssi;
    }

    @Override
    public BleDeviceUUIDContainer getUUIDContainer() {
        return PlayrBleDevice.UUIDs;
    }


    /**
     * Runs for each scan result of this device. The name is null when the result lacks a scan
     * record. For example, readings of -70 then -80 leave mRssi at -80 but mHighestRssi at -70.
     */
    void update(@NonNull final ScanResult scanResult) {
        this.mName = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        this.mMacAddress = scanResult.getDevice().getAddress();
        this.mRssi = scanResult.getRssi();

        if (this.mHighestRssi < this.mRssi) {
            this.mHighestRssi = this.mRssi;
        }
    }

    @Override
    public void connect(Context context, BlePromise connectPromise, boolean autoConnect) {
        this.mConnectPromise = connectPromise;

        // Discovery is cancelled before connecting, though only if the manager holds an adapter.
        PlayrBleManager.getInstance().cancelDiscovery();


        // connect to the Gatt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "New Connect - connectGatt() >= M");
            this.mBluetoothGatt = this.mDevice.connectGatt(context, autoConnect, this.mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            Log.d(TAG, "New Connect - connectGatt() < M");
            this.mBluetoothGatt = this.mDevice.connectGatt(context, autoConnect, this.mGattCallback);
        }
    }

    /**
     * Disconnect the GATT
     */
    @Override
    public void disconnect() {
        // Disconnection runs as a device event command through the manager's queue rather than
        // directly on the GATT.
        DisconnectBleDevice disconnectDeviceCommand = new DisconnectBleDevice(this.mBluetoothGatt);
        PlayrBleManager.getInstance().handleDeviceCommand(disconnectDeviceCommand);
    }

    @Override
    public boolean characteristicsDiscovered() {
        return this.mIsCharacteristicSet;
    }

    @Override
    public void setCharacteristics(BluetoothGattCharacteristic identifierCharacteristic,
                                   BluetoothGattCharacteristic commandCharWriteCharacteristic,
                                   BluetoothGattCharacteristic commandCharReadCharacteristic,
                                   BluetoothGattCharacteristic commandFwCharWriteCharacteristic,
                                   BluetoothGattCharacteristic commandFwCharReadCharacteristic) {
        mIsCharacteristicSet = true;

        // save the characteristics
        mIdentifierCharacteristic = identifierCharacteristic;
        mCommandWriteCharacteristic = commandCharWriteCharacteristic;
        mCommandReadCharacteristic = commandCharReadCharacteristic;
        mCommandFwWriteCharacteristic = commandFwCharWriteCharacteristic;
        mCommandFwReadCharacteristic = commandFwCharReadCharacteristic;
    }

    @Override
    public boolean setReadNotifications(boolean enable) {
        // Notifications depend on the command read characteristic; the fw read characteristic is
        // switched alongside it only when present.
        if (mCommandReadCharacteristic != null) {
            mBluetoothGatt.setCharacteristicNotification(mCommandReadCharacteristic, enable);
            if (mCommandFwReadCharacteristic != null) {
                mBluetoothGatt.setCharacteristicNotification(mCommandFwReadCharacteristic, enable);
            }

            // write the client configuration descriptor to switch notifications on the device
            BluetoothGattDescriptor descriptor = mCommandReadCharacteristic.getDescriptor(UUIDs.descriptorReadUpdate);
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // setCharacteristicNotification only routes notifications inside Android, so this
            // descriptor write is what tells the device to start or stop sending them.
            mBluetoothGatt.writeDescriptor(descriptor);

            return true;
        }

        return false;
    }

    @Override
    public boolean setWriteNotifications(boolean enable) {
        if (mCommandWriteCharacteristic != null) {
            // playr devices also get notifications on the fw characteristic
            mBluetoothGatt.setCharacteristicNotification(mCommandWriteCharacteristic, enable);

            // The fw write characteristic is included only when PodUtil.isPlayrDevice accepts
            // mName.
            if(PodUtil.isPlayrDevice(this.mName)){
                mBluetoothGatt.setCharacteristicNotification(mCommandFwWriteCharacteristic, enable);
            }

            return true;
        }

        return false;
    }

    @Override
    public void resetCharacteristics() {
        mIsCharacteristicSet = false;
        mIdentifierCharacteristic = null;
        mCommandReadCharacteristic = null;
        mCommandWriteCharacteristic = null;
        mCommandFwReadCharacteristic = null;
        mCommandFwWriteCharacteristic = null;

        // Also drops the connect promise, so later StateChanged and ServicesDiscovered events are
        // built with null.
        clearConnectPromise();
    }

    @Override
    public boolean writeCharacteristic(byte[] data, BlePromise<byte[]> readPromise, BleWriteCharacteristicParams params) {
        // A command write needs both command characteristics. For example, a non-fw write with
        // mCommandReadCharacteristic null returns false here without touching the GATT.
        if (!params.writeToFwCharacteristic
                && (mCommandWriteCharacteristic == null
                    || mCommandReadCharacteristic == null)) {
            return false;
        }

        // the fw read characteristic is required for every write
        if ((params.writeToFwCharacteristic
                && mCommandFwWriteCharacteristic == null)
                    || mCommandFwReadCharacteristic == null) {
            // Reached when a fw write lacks the fw write characteristic, or when any write lacks
            // the fw read characteristic.
            return false;
        }

        BluetoothGattCharacteristic writeChar = params.writeToFwCharacteristic ? mCommandFwWriteCharacteristic : mCommandWriteCharacteristic;

        return writeToCharacteristic(writeChar, data, readPromise, params);
    }

    private boolean writeToCharacteristic(BluetoothGattCharacteristic writeCharacteristic, byte[] data, BlePromise<byte[]> readPromise, BleWriteCharacteristicParams params) {
        // Resets ReadReceived's stored last packet so the new exchange does not start with old
        // data.
        ReadReceived.clearLastReceivedPacket();

        // The flags and the promise are set before the write starts, because the GATT callbacks
        // read them as soon as a response arrives.
        mExpectMultipleResponses = params.allowMultipleCallbacks;
        mListenForWrites = params.listenForWrites;

        mReadPromise = readPromise;

        writeCharacteristic.setValue(data);
        // noResponse selects WRITE_TYPE_NO_RESPONSE; otherwise the default acknowledged write is
        // used.
        writeCharacteristic.setWriteType(!params.noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean started = mBluetoothGatt.writeCharacteristic(writeCharacteristic);

        // When Android refuses to start the write, no write callback follows, so the promise is
        // dropped and false is returned to the caller.
        if (!started) {
            mReadPromise = null;
        }
        return started;
    }


    @Override
    public boolean requestUUID(BlePromise<byte[]> identifierPromise) {
        if (mBluetoothGatt == null || mIdentifierCharacteristic == null) {
            return false;
        }

        ReadReceived.clearLastReceivedPacket();

        // set the targets
        mIdentifierPromise = identifierPromise;
        // Identifier reads expect a single response and must not be ignored by handleRead, so both
        // flags are reset here.
        mExpectMultipleResponses = false;
        mListenForWrites = false;

        boolean started = mBluetoothGatt.readCharacteristic(mIdentifierCharacteristic);

        if (!started) {
            // The read never started, so no read callback will complete this promise; it is
            // dropped.
            mIdentifierPromise = null;
        }
        return started;
    }

    @Override
    public void clearConnectPromise(){
        mConnectPromise = null;
    }

    @Override
    public void clearReadPromise() {
        mReadPromise = null;
    }

    @Override
    public void clearReadPromise(UUID characteristicUUID) {
        // The characteristic UUID decides which pending promise is cleared; any non-identifier
        // UUID clears mReadPromise.
        if (UUIDs.characteristicIdentifier.equals(characteristicUUID)) {
            mIdentifierPromise = null;
        } else {
            clearReadPromise();
        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if(o == null) {
            return false;
        }

        if(getClass() != o.getClass()) {
            return false;
        }

        // Equality rests on the advertised name alone. A device without a name equals nothing
        // except itself.
        String oName = ((PlayrBleDevice) o).getName();
        String mName = this.getName();

        if( mName == null ) return false;

        if( oName == null || !mName.equals(oName) ){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same name that equals compares, which keeps the two consistent.
        return this.getName().hashCode();
    }


    @Override
    public int compareTo(PlayrBleDevice o) {
        // Orders devices by ascending current RSSI. For example, -60 compared with -75 gives 15,
        // so the -60 device sorts after the -75 one.
        return this.getRssi() - o.getRssi();
    }







    /**
     * Every GATT callback here becomes a device event command on PlayrBleManager, built from the
     * field values at the moment the callback fires.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The connect promise travels with the state change so the event command can reach it.
            StateChanged stateChanged = new StateChanged(gatt, status, newState, PlayrBleDevice.this.mConnectPromise);
            PlayrBleManager.getInstance().handleDeviceCommand(stateChanged);
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            WriteReceived writeComplete;
            // In listen-for-writes mode the write completion carries the read promise; otherwise
            // it carries none.
            if (mListenForWrites) {
                writeComplete = new WriteReceived(characteristic, status, PlayrBleDevice.this.mReadPromise);
            } else {
                writeComplete = new WriteReceived(characteristic, status);
            }

            PlayrBleManager.getInstance().handleDeviceCommand(writeComplete);

            // After a fw write outside listen mode, the response is fetched by explicitly reading
            // the fw read characteristic, and the result arrives in onCharacteristicRead.
            if(!mListenForWrites && (characteristic == mCommandFwWriteCharacteristic)){
                mBluetoothGatt.readCharacteristic(mCommandFwReadCharacteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Direct reads and notifications share handleRead; the boolean tells which kind
            // arrived.
            this.handleRead(gatt, characteristic, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            this.handleRead(gatt, characteristic, false);
        }


        private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isRead) {
            if (mListenForWrites) {
                return;
            }

            // Accepted sources are the identifier characteristic in either case, the fw read
            // characteristic only through an explicit read, and the command read characteristic
            // only through a notification; anything else is dropped.
            if (characteristic == mIdentifierCharacteristic
                || (isRead && (characteristic == mCommandFwReadCharacteristic))
                || (!isRead && (characteristic == mCommandReadCharacteristic))) {

                // Identifier data goes with mIdentifierPromise, and the other two sources go with
                // mReadPromise.
                BlePromise<byte[]> currentPromise = characteristic == mIdentifierCharacteristic ? mIdentifierPromise : mReadPromise;
                ReadReceived readComplete = new ReadReceived(characteristic, currentPromise, mExpectMultipleResponses);
                PlayrBleManager.getInstance().handleDeviceCommand(readComplete);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Carries the connect promise so the discovery event can act on the connection
            // request.
            ServicesDiscovered servicesDiscovered = new ServicesDiscovered(gatt, mConnectPromise);
            PlayrBleManager.getInstance().handleDeviceCommand(servicesDiscovered);
        }
    };
}
