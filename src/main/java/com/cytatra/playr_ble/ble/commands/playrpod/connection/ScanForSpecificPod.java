/*
 * Queue command that makes sure the pod with a given name is connected and sets
 * deviceState.podFound. If the current device already has that name, it skips scanning. Otherwise
 * it scans, picks the first device with that exact name and connects to it. A timeout cancels
 * discovery, disconnects any discovered pod and doubles the scan duration for a later run, capped
 * at the command's timeout.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleDevice;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.PlayrBleScanner;
import com.cytatra.playr_ble.ble.PlayrScanInterface;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

import java.util.List;

public class ScanForSpecificPod extends BleCommand {
    private int scanDuration;
    private String deviceName;

    /**
     * Tracks the pod being connected, so onTimeout can disconnect it.
     */
    private BleDeviceInterface discoveredDevice;

    public ScanForSpecificPod(int scanDuration, String deviceName) {
        super(3, 30000);
        this.scanDuration = scanDuration;
        this.deviceName = deviceName;
    }

    @Override
    public void execute(final BlePromise<BleCommand> promise, BleDeviceInterface bleDeviceInterface, final DeviceState deviceState) {
        PlayrBleScanner scanner = PlayrBleScanner.getInstance();

        if (bleDeviceInterface != null) {
            String currentName = bleDeviceInterface.getName();

            // A device that already has the wanted name is reused. It resolves at once if its
            // characteristics are known, and otherwise only reconnects.
            if (currentName != null && currentName.equals(deviceName)) {
                Log.d("ScanForSpecificPod", currentName + " " + deviceName);

                if (bleDeviceInterface.characteristicsDiscovered()) {
                    deviceState.podFound = true;
                    promise.resolve(this);
                } else {
                    connectToPod(bleDeviceInterface, promise, deviceState);
                }

                return;
            } else {
                PlayrBleManager manager = PlayrBleManager.getInstance();
                // The current device has a different name, so the device queue is cleared before
                // scanning for another pod.
                manager.clearQueueDevice(true);
            }
        }

        try {
            final BleCommand command = this;
            scanner.startScan(scanDuration, new PlayrScanInterface() {
                @Override
                public void onScanStatusChanged(boolean state) {
                }

                @Override
                public void onScanComplete(List<PlayrBleDevice> scannedPlayrBleDevices) {
                    if (scannedPlayrBleDevices.size() > 0) {
                        // Stored even when the wanted name is absent. In that case findDevice
                        // returns null and connectToPod rejects.
                        deviceState.devices = scannedPlayrBleDevices;

                        synchronized (this) {
                            discoveredDevice = findDevice(deviceName, scannedPlayrBleDevices);
                            connectToPod(discoveredDevice, promise, deviceState);
                        }
                    } else {
                        promise.reject(command);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    promise.reject(command);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(this);
        }
    }

    /**
     * Returns the first device whose name equals deviceName exactly, skipping devices with no
     * name. It returns null when nothing matches or the list is empty.
     */
    private BleDeviceInterface findDevice(String deviceName, List<PlayrBleDevice> devices) {
        for (PlayrBleDevice device : devices) {
            String currentName = device.getName();

            if (currentName == null) {
                continue;
            }

            if (deviceName.equals(currentName)) {
                Log.d("ScanForSpecificPod", "Playr Pod Found: " + deviceName);
                return device;
            }
        }

        return null;
    }

    private void connectToPod(BleDeviceInterface bleDeviceInterface, final BlePromise<BleCommand> promise, final DeviceState deviceState) {
        if (bleDeviceInterface != null) {
            // Recorded before connecting, so a timeout during the connect can still disconnect
            // this pod.
            discoveredDevice = bleDeviceInterface;

            final BleDeviceInterface pod = bleDeviceInterface;
            final BleCommand command = this;
            BlePromise connectPromise = new BlePromise() {
                @Override
                public void resolve(Object data) {
                    // Once the command has completed, for example by timeout, late connect results
                    // are ignored and leave podFound unchanged.
                    if (hasAlreadyCompleted()) {
                        return;
                    }

                    deviceState.podFound = true;
                    promise.resolve(command);
                }

                @Override
                public void reject(Object data) {
                    if (hasAlreadyCompleted()) {
                        return;
                    }

                    promise.reject(command);
                    // The pod's pending connect promise is cleared after a failed connect.
                    pod.clearConnectPromise();
                }
            };
            PlayrBleManager.getInstance().connect(pod, connectPromise, false);
        } else {
            promise.reject(this);
        }
    }

    @Override
    public synchronized void onTimeout() {
        PlayrBleManager.getInstance().cancelDiscovery();

        if (discoveredDevice != null) {
            PlayrBleManager.getInstance().clearDeviceEventQueue();
            discoveredDevice.disconnect();
            discoveredDevice = null;
        }

        // A 1000 ms scan becomes 2000 ms, then 4000 ms, and so on, until it reaches
        // getTimeoutInMillis() and stays there.
        scanDuration *= 2;
        scanDuration = Math.min(scanDuration, getTimeoutInMillis());
    }
}
