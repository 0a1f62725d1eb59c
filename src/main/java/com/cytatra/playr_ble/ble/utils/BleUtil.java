package com.cytatra.playr_ble.ble.utils;

import android.bluetooth.BluetoothAdapter;

public class BleUtil {

    /**
     * False when the device has no Bluetooth adapter, or it is not on.
     */
    public static boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
