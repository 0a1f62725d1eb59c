/*
 * Starts a firmware update. It wraps the app promise and progress callback in a new PlayrFirmware,
 * loads the firmware file only at execute time, and writes the resulting instruction to the
 * firmware characteristic. When the pod replies, it queues a 100 ms wait and the first
 * FwUpdateRequestStatus, which drives packet sending and completion through the same firmware
 * object. If loading or writing fails, both the app promise and the queue promise are rejected.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes.firmware;

import com.cytatra.playr_ble.ble.Callback;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.misc.WaitForMs;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrFirmware;
import com.facebook.react.bridge.Promise;

public class FwUpdateStart extends PlayrBleCommand {

  private PlayrFirmware firmware;

  private String firmwarePath;

  public FwUpdateStart(String path, Promise promise, Callback<Integer> progressCallback) {
    super(CommandListenType.WRITE, 2, 10000);

    this.firmwarePath = path;

    firmware = new PlayrFirmware(promise, progressCallback);

    setWriteToFwCharacteristic(true, false);
    // This id is set before any file is loaded, and execute replaces it once loadFirmware has run.
    setCommandId(firmware.getBleInstruction(), true);
  }

  @Override
  public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState reference) {

    try {

      firmware.loadFirmware(firmwarePath);
      // Has to follow loadFirmware so the instruction that gets written comes from the loaded
      // file.
      setCommandId(firmware.getBleInstruction(), true);

      super.execute(promise, device, reference);

    } catch (Exception e) {

      // Rejects the app-facing promise as well as the queue promise.
      firmware.getAppPromise().reject("0", "Error occurred while loading the firmware file");
      rejectPromise(promise);
    }
  }

  @Override
  protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState reference) {

    // FwUpdateRequestStatus will continue to listen for response if packets still need to be sent
    FwUpdateRequestStatus nextStep = new FwUpdateRequestStatus(firmware);

    BleCommand[] commands = new BleCommand[]{
      new WaitForMs(100),
      nextStep,
    };

    // The wait and the first status request are queued together, so the status request always
    // comes 100 ms after the start reply.
    PlayrBleManager.getInstance().queue(commands);

    // The reply bytes are not inspected, so any response moves the update on to the status phase.
    promise.resolve(this);
  }

  @Override
  public boolean isForceClearQueueOnFail() {
    // Always true for this step, which marks a failure here as one that should clear the pending
    // queue.
    return true;
  }
}
