package com.cytatra.playr_ble.ble.commands.deviceevents;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;

/**
 * Base class for commands that handle asynchronous device callbacks
 * (connection state changes, discovered services, reads and writes)
 * one at a time through the command queue.
 */
public abstract class DeviceEventCommand extends BleCommand
{

}
