/*
 * Writes a single firmware packet, taken by index from the shared PlayrFirmware, to the firmware
 * characteristic. FwUpdateRequestStatus queues these commands in batches with 5 ms waits between
 * them. The command resolves as soon as the write is issued and does not wait for a reply, and an
 * exception during the write rejects it.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes.firmware;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrFirmware;

public class FwUpdateSendPacket extends PlayrBleCommand {

  private final String TAG = FwUpdateSendPacket.class.getSimpleName();

  private PlayrFirmware firmware;

  private int packetIndex;

  public FwUpdateSendPacket(PlayrFirmware firmware, int index) {

    super(CommandListenType.WRITE, 2, 10000);

    this.firmware = firmware;
    this.packetIndex = index;

    setWriteToFwCharacteristic(true, true);
    setSendPacketCommandId();
  }

  private void setSendPacketCommandId() {

    // Logged in the constructor, so it appears when the batch is queued, not when the packet is
    // actually written.
    Log.d(TAG, "Sending packet" + packetIndex);
    byte[] packet = firmware.getPacket(packetIndex);

    // A null packet leaves the command id unset here.
    if (packet != null) {
      setCommandId(packet, true);
    }
  }

  @Override
  public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState reference) {

    try {
      super.execute(promise, device, reference);
      // Resolves right after the write is issued, so the next queued wait or packet follows
      // without waiting for a device reply.
      promise.resolve(this);

    } catch (Exception e) {

      rejectPromise(promise);
    }
  }
}
