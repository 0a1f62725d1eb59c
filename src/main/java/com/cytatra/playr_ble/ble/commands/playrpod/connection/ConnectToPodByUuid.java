/*
 * Queue command that ends up connected to the pod whose UUID equals deviceUuid, with 2 retries and
 * a 30000 ms timeout. If the managed device already has that UUID it resolves at once when
 * characteristics are discovered, or reconnects to it; otherwise it scans for scanDuration ms and
 * walks the results one device at a time. For each device whose name passes PodUtil.isRonPod it
 * queues sub-commands that connect, read the UUID and compare it, and the comparison's callback
 * either resolves or moves to the next device. The outer queue promise stays pending meanwhile and
 * is rejected when the list runs out.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleDevice;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.PlayrBleScanner;
import com.cytatra.playr_ble.ble.PlayrPromise;
import com.cytatra.playr_ble.ble.PlayrScanInterface;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.misc.WaitForMs;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.GetUUID;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.utils.PodUtil;

import java.util.ArrayList;
import java.util.List;

public class ConnectToPodByUuid extends BleCommand {
    final String TAG = ConnectToPodByUuid.class.getSimpleName();
    private int scanDuration;
    private String deviceUuid;
    /**
     * Set only by connectToPreviousPod; devices tried after a scan are not stored here, so
     * clearConnectPromise does not disconnect them.
     */
    private BleDeviceInterface discoveredDevice;
    /**
     * Used only in a log message.
     */
    private String localName;

    public ConnectToPodByUuid(int scanDurationInMillis, String uuid, String name) {
        super(2, 30000);
        scanDuration = scanDurationInMillis;
        deviceUuid = uuid;
        localName = name;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        if (manager != null) {
            String deviceName = manager.getName();
            String connectedUUID = manager.getDeviceUUID();
            Log.d(TAG, "Checking Uuids" + " Connected" + connectedUUID + ", Wants: " + deviceUuid);
            // A null name counts as not connected, even when the UUID matches.
            if (deviceName != null && connectedUUID != null && connectedUUID.equals(deviceUuid)) {
                //Already connected to this device
                Log.d(TAG, "Already connected to " + deviceName + ", " + localName + ", " + connectedUUID);
                if (manager.characteristicsDiscovered()) {
                    deviceState.podFound = true;
                    promise.resolve(this);
                    return;
                } else {
                    connectToPreviousPod(manager, promise, deviceState);
                    return;
                }
            } else {
                // Reached when a different device, or one lacking a name or UUID, is managed;
                // clearQueueDevice(true) runs before the scan starts.
                PlayrBleManager.getInstance().clearQueueDevice(true);
            }
        } else {
            Log.d(TAG, "Device is null");
        }
        scanForPodsAndQueueConnectProcess(promise, this, deviceState);
    }

    private void scanForPodsAndQueueConnectProcess(BlePromise<BleCommand> promise, BleCommand command, DeviceState deviceState) {
        PlayrBleScanner scanner = PlayrBleScanner.getInstance();

        try {
            scanner.startScan(scanDuration, new PlayrScanInterface() {
                @Override
                public void onScanComplete(List<PlayrBleDevice> scannedDevices) {
                    Log.d(TAG, "Scan complete! " + scannedDevices.size());
                    if (scannedDevices.size() > 0) {
                        // Stored so later commands such as ConnectToSpecificPod can pick from this
                        // scan; an empty scan rejects instead.
                        deviceState.devices = scannedDevices;
                        queueConnectProcess(scannedDevices, promise, command, deviceState);
                    } else {
                        promise.reject(command);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    promise.reject(command);
                }

                @Override
                public void onScanStatusChanged(boolean isScanning) {

                }
            });
        } catch (Exception e) {
            // startScan throwing is treated like a failed scan.
            e.printStackTrace();
            promise.reject(command);
        }
    }

    private void connectToPreviousPod(BleDeviceInterface previousPod, BlePromise<BleCommand> promise, DeviceState deviceState) {
        if (previousPod != null) {
            discoveredDevice = previousPod;
            ConnectToPodByUuid command = this;
            BlePromise blePromise = new BlePromise() {
                @Override
                public void resolve(Object value) {
                    if (!hasAlreadyCompleted()) {
                        deviceState.podFound = true;
                        promise.resolve(command);
                    }
                }

                @Override
                public void reject(Object value) {
                    if (!hasAlreadyCompleted()) {
                        promise.reject(command);
                        // The device's connect promise is cleared only after the queue promise is
                        // rejected.
                        previousPod.clearConnectPromise();
                    }
                }
            };

            PlayrBleManager.getInstance().connect(previousPod, blePromise, false);
        } else {
            promise.reject(this);
        }
    }

    private void queueConnectProcess(List<PlayrBleDevice> scannedDevices, BlePromise<BleCommand> promise, BleCommand command, DeviceState deviceState) {
        PlayrBleManager bleManager = PlayrBleManager.getInstance();

        //continue to other devices if this doesn't work
        List<PlayrBleDevice> devicesToTry = new ArrayList<>(scannedDevices);

        //get a device
        PlayrBleDevice device = null;
        if (devicesToTry.size() > 0) {
            device = devicesToTry.get(0);
            devicesToTry.remove(0);
        }

        // Invoked by CheckIfUuidMatches at the end of the sub-command sequence. Example: a scan of
        // [A, B, C] where A's UUID differs gives false, so the walk restarts with the captured [B,
        // C]; if all differ, the list empties and the command rejects.
        PlayrPromise localPromise = uuidMatches -> {
            if (uuidMatches) {
                deviceState.podFound = true;
                promise.resolve(command);
            } else {
                //wasn't correct device, try next one
                queueConnectProcess(devicesToTry, promise, command, deviceState);
            }
        };

        if (device != null) {
            if (device.getName() != null && PodUtil.isRonPod(device.getName())) {
                // Order matters: the current link is dropped before connecting, and
                // CheckIfUuidMatches reads the manager's UUID, so it follows ConnectToDevice and
                // GetUUID; 500 ms pauses separate the steps.
                bleManager.queueSubCommand(new BleCommand[]{
                        new DisconnectFromPod(false),
                        new WaitForMs(500),
                        new ConnectToDevice(device),
                        new WaitForMs(500),
                        new GetUUID(),
                        new WaitForMs(500),
                        new CheckIfUuidMatches(deviceUuid, localPromise)
                });
            } else {
                // Devices whose name is null or fails isRonPod are skipped without connecting.
                queueConnectProcess(devicesToTry, promise, command, deviceState);
            }
        } else {
            // No devices left to try.
            promise.reject(this);
        }
    }

    public void onTimeout() {
        clearConnectPromise();
    }


    public void cleanup() {
        clearConnectPromise();
    }

    /**
     * Acts only when connectToPreviousPod has set discoveredDevice, and nulls it so onTimeout
     * followed by cleanup disconnects once.
     */
    private void clearConnectPromise() {
        if (discoveredDevice != null) {
            PlayrBleManager.getInstance().clearDeviceEventQueue();
            discoveredDevice.clearConnectPromise();
            discoveredDevice.disconnect();
            discoveredDevice = null;
        }
    }

}
