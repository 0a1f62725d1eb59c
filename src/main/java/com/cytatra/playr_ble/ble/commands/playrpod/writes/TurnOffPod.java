/*
 * Defines a pod write command whose payload is a fixed text string turned into bytes at
 * construction, not a literal byte array.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import android.util.Log;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

import java.nio.charset.StandardCharsets;

public class TurnOffPod extends PlayrBleCommand {

  public TurnOffPod() {
    super(CommandListenType.WRITE, 2, 10000);

    setKillCommandId();
  }

  private void setKillCommandId() {
    Log.d("TurnOffPod", "TurnOffPod: setKillCommandId");

    final String killCmdString = "X9hK70000";
    // UTF-8 encoding keeps the bytes fixed on every device, whatever its default charset.
    final byte[] killCmdBytes = killCmdString.getBytes(StandardCharsets.UTF_8);

    // Uses the three-argument overload, which none of the byte-array commands here call.
    setCommandId(killCmdBytes, false, true);
  }
}
