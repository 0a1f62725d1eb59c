/*
 * Listener for the scan lifecycle: status changes, the list of found devices, and failures with an
 * error code.
 */
package com.cytatra.playr_ble.ble;

import androidx.annotation.NonNull;

import java.util.List;

public interface PlayrScanInterface {
    void onScanComplete(@NonNull final List<PlayrBleDevice> foundBleDevices);

    void onScanStatusChanged(boolean isScanning);

    void onScanFailed(int errorCode);
}
