/*
 * Queue command that connects to the pod whose name equals deviceName. It first checks the managed
 * device and resolves when that already matches with characteristics discovered, or reconnects to
 * it; otherwise it looks the name up in deviceState.devices, the list an earlier scan stored, and
 * connects to the first match. A failed connect or a name not found rejects, and a timeout
 * disconnects the device being connected.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleDevice;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

import java.util.List;

public class ConnectToSpecificPod extends BleCommand {
    private String deviceName;
    /**
     * Set when a connect starts and cleared by onTimeout.
     */
    private BleDeviceInterface discoveredDevice;

    public ConnectToSpecificPod(String deviceName) {
        // 1 retry, 30000 ms timeout.
        super(1, 30000);
        this.deviceName = deviceName;
    }

    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        List<PlayrBleDevice> scannedDevices = deviceState.devices;

        if (manager != null) {
            // Shadows the field: this local holds the managed device's name, compared against
            // this.deviceName.
            String deviceName = manager.getName();
            if (deviceName != null && deviceName.equals(this.deviceName)) {
                Log.d("ScanForSpecificPod", deviceName + " " + this.deviceName);
                if (manager.characteristicsDiscovered()) {
                    promise.resolve(this);
                } else {
                    connectToPod(manager, promise);
                }
                return;
            } else {
                // A different device is managed: clearQueueDevice(true) runs, then the scan list
                // is searched.
                PlayrBleManager.getInstance().clearQueueDevice(true);
            }
        } else if (scannedDevices.size() == 0) {
            promise.reject(this);
            return;
        }

        connectToPod(findDevice(this.deviceName, scannedDevices), promise);
    }

    /**
     * Returns the first device with exactly this name; a null name on either side never matches.
     */
    private BleDeviceInterface findDevice(String deviceName, List<PlayrBleDevice> devices) {
        for (PlayrBleDevice device : devices) {
            if (deviceName != null && device.getName() != null && deviceName.equals(device.getName())) {
                return device;
            }
        }

        return null;
    }

    private void connectToPod(BleDeviceInterface device, BlePromise<BleCommand> promise) {
        if (device != null) {
            discoveredDevice = device;
            ConnectToSpecificPod command = this;
            BlePromise blePromise = new BlePromise() {
                @Override
                public void resolve(Object value) {
                    if (!hasAlreadyCompleted()) {
                        promise.resolve(command);
                    }
                }

                @Override
                public void reject(Object value) {
                    if (!hasAlreadyCompleted()) {
                        promise.reject(command);
                        device.clearConnectPromise();
                    }
                }
            };

            PlayrBleManager.getInstance().connect(device, blePromise, false);
        } else {
            promise.reject(this);
        }
    }

    /**
     * Clears the device event queue and disconnects the device a connect was started on; does
     * nothing if none was.
     */
    public synchronized void onTimeout() {
        if (discoveredDevice != null) {
            PlayrBleManager.getInstance().clearDeviceEventQueue();
            discoveredDevice.disconnect();
            discoveredDevice = null;
        }
    }
}
