/*
 * Turns the shared DeviceState into a result; throwing makes ResolvePromise reject instead.
 */
package com.cytatra.playr_ble.ble.commands.misc;

import com.cytatra.playr_ble.ble.models.DeviceState;

public interface DeviceStateParser {
    Object parse(DeviceState deviceState) throws Exception;
}
