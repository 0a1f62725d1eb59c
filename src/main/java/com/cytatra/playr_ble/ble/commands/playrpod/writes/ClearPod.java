/*
 * Defines a pod write command that sends the fixed three-byte id declared below through the shared
 * PlayrBleCommand setup.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

public class ClearPod extends PlayrBleCommand {

  private final byte[] commandId = new byte[]{0x03, 0x11, 0x0F};

  public ClearPod() {
    super(CommandListenType.WRITE, 2, 10000);

    setCommandId(commandId, true);
  }
}
