/*
 * Defines a pod write command with a two-byte id, and it uses the one-argument setCommandId where
 * the three-byte commands pass a second flag.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

public class EnterSupervisorMode extends PlayrBleCommand {

  private final byte[] commandId = new byte[]{0x2E, 0x03};

  public EnterSupervisorMode() {
    super(CommandListenType.WRITE, 2, 10000);

    setCommandId(commandId);
  }
}
