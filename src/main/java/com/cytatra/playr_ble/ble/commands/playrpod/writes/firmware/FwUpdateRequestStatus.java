package com.cytatra.playr_ble.ble.commands.playrpod.writes.firmware;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.misc.WaitForMs;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrFirmware;
import com.cytatra.playr_ble.ble.models.PlayrFwPacketStatus;

import java.util.List;

/**
 * One round of the transfer. It reads the pod's status for the current sequence, then queues
 * resends, the next batch or completion.
 */
public class FwUpdateRequestStatus extends PlayrBleCommand {

  private final String TAG = FwUpdateRequestStatus.class.getSimpleName();

  private PlayrFirmware firmware;

  public FwUpdateRequestStatus(PlayrFirmware firmware) {

    super(CommandListenType.READ, 5, 5000, false, 5000);

    this.firmware = firmware;

    setWriteToFwCharacteristic(true, false);
    setRequestStatusCommandId(firmware);
  }

  private void setRequestStatusCommandId(PlayrFirmware firmware) {

    final byte commandLength = 1;
    // A length byte of 1, then the sequence number cast to a byte; this fits because sequences
    // wrap from 255 to 0.
    final byte[] commandId = new byte[]{commandLength, (byte) firmware.getSequenceNumber()};

    setCommandId(commandId, true);
  }

  @Override
  protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState reference) {

    Log.d(TAG, "FW Update Status Response: " + PlayrFirmware.bytesToHex(bytes));

    final short logSequenceNum = firmware.getSequenceNumber();
    final int highestPacketReqIndex = firmware.getHighestPacketIndexRequested();

    PlayrFwPacketStatus packetStatus = new PlayrFwPacketStatus(logSequenceNum, highestPacketReqIndex);
    packetStatus.handleAddBytes(bytes);

    Log.d(TAG, "Current Packet Index: " + firmware.getPacketIndex());

    if (!packetStatus.errorOccurred()) {

      if (packetStatus.isReady()) {

        List<Integer> sendPacketSequenceIndices = packetStatus.getSendIndices();

        if (sendPacketSequenceIndices.size() > 0) {
          queuePacketsForSending(sendPacketSequenceIndices);
        } else {

          // If it's ready and there are no packets to send (next sequence)
          requestNextSequenceStatus(logSequenceNum);
        }

        promise.resolve(this);

      } else {

        // Not ready, just reject return to allow continuing to listen on this command.
        promise.reject(this);
      }

    } else {

      // If there was an error response, we need to determine if it occurred because of a complete flash,
      // Or because the response was malformed?
      if (firmware.isFlashComplete()) {
        completeFirmwareUpdate();
        promise.resolve(this);
      } else {
        promise.reject(this);
      }
    }
  }

  private void queuePacketsForSending(List<Integer> sendPacketSequenceIndices) {

    PlayrBleManager manager = PlayrBleManager.getInstance();

    for (Integer packetIndex : sendPacketSequenceIndices) {

      // Wait for 5ms between sending packets
      manager.queue(new WaitForMs(5));
      manager.queue(new FwUpdateSendPacket(firmware, packetIndex));
    }

    // After sending the packets, wait 100ms
    // Then with the next sequence, request status to get the latest updates
    manager.queue(new WaitForMs(100));
    manager.queue(new FwUpdateRequestStatus(firmware));
  }

  private void requestNextSequenceStatus(short currentSeq) {

    // This is the next packet in the firmware array
    int nextPacketIndex = firmware.getHighestPacketIndexRequested() + 1;
    // At most 113 packets per sequence; loopLimit also stops at the last packet index.
    int batchCount = 113;

    short nextSequence;
    // Keeps the sequence in 0..255 so it fits the single byte sent in the status request.
    if (currentSeq == 255) {
      nextSequence = 0;
    } else {
      nextSequence = (short) (currentSeq + 1);
    }

    // Set before the new FwUpdateRequestStatus is built, because its constructor reads the
    // sequence number.
    firmware.setSequenceNumber(nextSequence);

    PlayrBleManager manager = PlayrBleManager.getInstance();

    // With 112 as the highest requested index and 150 as the last, next is 113 and the limit is
    // min(226, 151), so packets 113..150 go out.
    int loopLimit = Math.min(nextPacketIndex + batchCount, firmware.getMaxPacketIndex() + 1);

    for (int i = nextPacketIndex; i < loopLimit; i++) {

      // Wait for 5ms between sending packets
      manager.queue(new WaitForMs(5));
      manager.queue(new FwUpdateSendPacket(firmware, i));
    }

    // Progress counts this batch too, so the last batch reports 100.
    firmware.updateProgress();

    // After sending the packets, wait 100ms
    // Then with the next sequence, request status to get the latest updates
    manager.queue(new WaitForMs(100));
    manager.queue(new FwUpdateRequestStatus(firmware));
  }

  private void completeFirmwareUpdate() {
    PlayrBleManager.getInstance().queue(new FwUpdateComplete(firmware));
  }
}
