package com.cytatra.playr_ble.ble.commands.playrpod.reads;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrSnapshots;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Get Snapshot Command
 *
 * Command is "Fxxxxyyyy".
 * xxxx is the number of snapshots to transfer as a 4-digit decimal string.
 *      Values outside 1..248 are sent as 0249.
 * yyyy is the session folder ID as a 4-digit hexadecimal string.
 *      Values outside 1..65535 are sent as 0000.
 */
public class GetSnapshots extends PlayrBleCommand {
    final String TAG = GetSnapshots.class.getSimpleName();
    private PlayrSnapshots snapshots;
    private boolean isPlayertekPod;


    /**
     * @param folderId Uses the **yyyy** in Pod setting **"Fxxxxyyyy"**, where yyyy is the folder ID.
     * @param numSnapshots Uses the **xxxx** in Pod setting **"Fxxxxyyyy"**, where xxxx is the number of snapshots to transfer.
     * @param isPlayertekPod A flag to indicate if the device is Playertek based or not.
     */
    public GetSnapshots(int folderId, int numSnapshots, boolean isPlayertekPod) {
        // isPlayertekPod must be assigned before setSnapshotCommandId, which reads the field.
        super(CommandListenType.READ, 2, 10000, true);

        this.isPlayertekPod = isPlayertekPod;
        setSnapshotCommandId(folderId, numSnapshots);
    }

    public GetSnapshots(int folderId, int numSnapshots) {
        // Defaults to a non-Playertek pod.
        this(folderId, numSnapshots, false);
    }

    /**
     * Example: folderId 300, numSnapshots 5 gives "F0005012c". The hex digits are lower case.
     * Out-of-range values give "F02490000".
     */
    private void setSnapshotCommandId(int folderId, int numSnapshots) {
        String folderStringId = "0000";

        if (folderId > 0 && folderId < 65536) {
            String id = Integer.toHexString(folderId);
            // The padding length is never negative: ids below 65536 have at most four hex digits,
            // and counts below 249 have at most three decimal digits.
            char[] delta = new char[ folderStringId.length() - id.length() ];
            Arrays.fill(delta, '0');
            folderStringId = new String(delta);
            folderStringId += id;
        }

        String numSnapshotsString = "0249";
        if(numSnapshots>0 && numSnapshots<249) {
            String count = Integer.toString(numSnapshots);
            char[] delta = new char[ numSnapshotsString.length() - count.length() ];
            Arrays.fill(delta, '0');
            numSnapshotsString = new String(delta);
            numSnapshotsString += count;
        }

        String id = "F" + numSnapshotsString + folderStringId;

        setCommandId(id.getBytes(StandardCharsets.UTF_8), false, isPlayertekPod);
    }

    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        Log.d(TAG, "Request Snapshots");
        // A new container on every execute keeps a repeated run from appending to old data.
        snapshots = new PlayrSnapshots();
        super.execute(promise, device, state);
    }

    protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        // Chunks that arrive once the command has completed are ignored, so a finished result is
        // not appended to.
        if (!hasAlreadyCompleted()) {
            setKeepAlive(true);
            snapshots.appendBytes(bytes);
            if (snapshots.isReady()) {
                // State is updated before settling, so snapshots with an error are still stored.
                state.snapshots = snapshots;
                device.clearReadPromise();
                if (!snapshots.errorOccurred()) {
                    Log.d(TAG, snapshots.toString());
                    Log.d(TAG, "Active Folder: " + snapshots.getActiveFolder());
                    promise.resolve(this);
                } else {
                    Log.d(TAG, "Error occurred getting snapshots");
                    promise.reject(this);
                }
            }
        }
    }
}
