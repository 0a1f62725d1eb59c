/*
 * Holds the service, descriptor and characteristic UUIDs for one kind of device.
 * ServicesDiscovered looks up the service and its five characteristics by these values.
 * ReadReceived compares a notified characteristic's UUID against the read, firmware read and
 * identifier entries to decide whether to deliver the value.
 */
package com.cytatra.playr_ble.ble.commandqueue;

import java.util.UUID;

public class BleDeviceUUIDContainer
{
    public UUID service, descriptorReadUpdate, characteristicIdentifier,
            characteristicWrite, characteristicRead, characteristicFwWrite, characteristicFwRead;

    public BleDeviceUUIDContainer(
            UUID service,
            UUID descriptorReadUpdate,
            UUID characteristicIdentifier,
            UUID characteristicWrite,
            UUID characteristicRead,
            UUID characteristicFwWrite,
            UUID characteristicFwRead
    )
    {
        this.service = service;
        this.descriptorReadUpdate = descriptorReadUpdate;
        this.characteristicIdentifier = characteristicIdentifier;
        this.characteristicWrite = characteristicWrite;
        this.characteristicRead = characteristicRead;
        this.characteristicFwRead = characteristicFwRead;
        this.characteristicFwWrite = characteristicFwWrite;
    }
}
