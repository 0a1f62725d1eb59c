/*
 * Option flags passed with each writeCharacteristic call; all four default to false.
 */
package com.cytatra.playr_ble.ble.commandqueue;

public class BleWriteCharacteristicParams
{
    public boolean writeToFwCharacteristic = false;
    public boolean allowMultipleCallbacks = false;
    public boolean listenForWrites = false;
    public boolean noResponse = false;
}
