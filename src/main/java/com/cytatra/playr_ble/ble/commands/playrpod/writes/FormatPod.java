/*
 * Defines a pod write command with the same two leading id bytes as ClearPod, told apart from it
 * only by its last byte.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

public class FormatPod extends PlayrBleCommand {

  private final byte[] commandId = new byte[]{0x03, 0x11, 0x11};

  public FormatPod() {
    super(CommandListenType.WRITE, 2, 10000);

    setCommandId(commandId, true);
  }
}
