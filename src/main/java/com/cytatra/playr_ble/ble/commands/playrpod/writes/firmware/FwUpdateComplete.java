/*
 * Runs as the final step of a firmware update. When executed, it queues a disconnect from the pod
 * and then the resolving of the app promise that the shared PlayrFirmware holds. It does no BLE
 * I/O of its own, so it extends BleCommand directly and resolves its own queue promise straight
 * away.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.writes.firmware;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.misc.ResolvePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.connection.DisconnectFromPod;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrFirmware;

public class FwUpdateComplete extends BleCommand {

  private PlayrFirmware firmware;

  public FwUpdateComplete(PlayrFirmware firmware) {

    super(0, 10000);

    this.firmware = firmware;
  }

  @Override
  public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState reference) {

    Log.d("FW Update Complete", "Updated completed successfully.");

    // The app promise is queued behind the disconnect, so the app learns of completion only after
    // the disconnect step.
    BleCommand[] commands = new BleCommand[]{
      new DisconnectFromPod(false),
      new ResolvePromise(firmware.getAppPromise(), null),
    };

    PlayrBleManager.getInstance().queue(commands);

    // Resolves at once and does not wait for the two commands it just queued.
    promise.resolve(this);
  }
}
