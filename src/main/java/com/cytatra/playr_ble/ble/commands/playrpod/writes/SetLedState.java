package com.cytatra.playr_ble.ble.commands.playrpod.writes;

import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;

public class SetLedState extends PlayrBleCommand {

  public SetLedState(boolean redLedState, boolean greenLedState) {
    super(CommandListenType.WRITE, 2, 10000);

    setLedCommandId(redLedState, greenLedState);
  }

  private void setLedCommandId(boolean redLedState, boolean greenLedState) {

    // If the Red LED is turned on, set the red enablement bit
    // If the Green LED is turned on, set the green enablement bit
    byte commandIdData =0;
    // Bit 0 is red and bit 1 is green, so both on gives 0b11 and both off leaves the third byte 0.
    commandIdData |= (byte) (redLedState ? 0b01 : 0);
    commandIdData |= (byte) (greenLedState ? 0b10 : 0);

    final byte[] commandId = new byte[]{0x24, 0x02, commandIdData};

    setCommandId(commandId);
  }
}
