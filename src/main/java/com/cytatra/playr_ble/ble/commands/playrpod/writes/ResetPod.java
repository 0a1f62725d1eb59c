/*
 * Defines a pod write command with a fixed three-byte id, set up the same way as ClearPod and
 * FormatPod.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

public class ResetPod extends PlayrBleCommand {

  private final byte[] commandId = new byte[]{0x03, 0x11, 0x02};

  public ResetPod() {
    super(CommandListenType.WRITE, 2, 10000);

    setCommandId(commandId, true);
  }
}
