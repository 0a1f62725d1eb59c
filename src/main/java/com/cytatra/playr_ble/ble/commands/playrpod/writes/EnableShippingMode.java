/*
 * Defines a pod write command with a fixed three-byte id, built the same way as ClearPod and
 * EnableFlightMode but with its own final byte.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

public class EnableShippingMode extends PlayrBleCommand {

  private final byte[] commandId = new byte[]{0x03, 0x11, 0x01};

  public EnableShippingMode() {
    super(CommandListenType.WRITE, 2, 10000);

    setCommandId(commandId, true);
  }
}
