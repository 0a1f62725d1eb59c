/*
 * Mutable holder for the latest values read from a device. Every field is public and starts as
 * null, -1 or false, and reset puts all of them back to those defaults.
 */
package com.cytatra.playr_ble.ble.models;

import com.cytatra.playr_ble.ble.PlayrBleDevice;

import java.util.List;

import org.json.JSONObject;

public class DeviceState {
    public List<PlayrBleDevice> devices = null;
    public PlayrBattery battery = null;
    public PlayrSnapshots snapshots = null;
    public PlayrFirmwareText firmware = null;
    public PlayrSession session = null;
    public int podCurrentState = -1;
    public JSONObject pairResponse = null;
    public boolean podFound = false;

    /**
     * The list is cleared before it is dropped, so any other holder of the same list object also
     * sees it empty.
     */
    public void reset() {
        if (devices != null) {
            devices.clear();
        }
        devices = null;
        battery = null;
        snapshots = null;
        firmware = null;
        session = null;
        podCurrentState = -1;
        pairResponse = null;
        podFound = false;
    }
}
