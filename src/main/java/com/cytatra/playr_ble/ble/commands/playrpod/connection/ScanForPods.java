/*
 * Queue command that scans for pods for a set duration and stores a non-empty result in
 * deviceState.devices. It resolves on a non-empty result and rejects on an empty one or on scan
 * failure. A timeout cancels discovery.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import com.cytatra.playr_ble.ble.PlayrBleDevice;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.PlayrBleScanner;
import com.cytatra.playr_ble.ble.PlayrScanInterface;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

import java.util.List;

public class ScanForPods extends BleCommand {
  /**
   * Defaults to 1000 ms, but the constructor always replaces it.
   */
  private int scanDuration = 1000;


  public ScanForPods(int scanDuration) {
    super(0);
    this.scanDuration = scanDuration;
  }

  @Override
  public void execute(final BlePromise<BleCommand> promise, BleDeviceInterface bleDeviceInterface, DeviceState deviceState) {
    PlayrBleScanner scanner = PlayrBleScanner.getInstance();

    final BleCommand command = this;

    scanner.startScan(scanDuration, new PlayrScanInterface() {
      @Override
      public void onScanStatusChanged(boolean state) {
      }

      @Override
      public void onScanComplete(List<PlayrBleDevice> scannedPlayrBleDevices) {
        // Devices are stored only when the list is non-empty, so an empty scan leaves any earlier
        // list in place and rejects.
        if (scannedPlayrBleDevices.size() > 0) {
          deviceState.devices = scannedPlayrBleDevices;
          promise.resolve(command);
        } else {
          promise.reject(command);
        }
      }

      @Override
      public void onScanFailed(int errorCode) {
        promise.reject(command);
      }
    });
  }

  @Override
  public synchronized void onTimeout() {
    // Stops discovery so a scan still running past the timeout does not keep going.
    PlayrBleManager.getInstance().cancelDiscovery();
  }

  @Override
  public boolean isForceClearQueueOnFail() {
    return true;
  }
}
