/*
 * Queue command with zero retries that reports through playrPromise whether the connected device's
 * UUID equals correctUuid.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrPromise;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

public class CheckIfUuidMatches extends BleCommand {
    private String correctUuid;
    private PlayrPromise playrPromise;

    public CheckIfUuidMatches(String correctUuid, PlayrPromise playrPromise) {
        super(0);
        this.correctUuid = correctUuid;
        this.playrPromise = playrPromise;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface manager, DeviceState deviceState) {
        Log.d("CheckIfUuidMatches", "Check if uuid matches: " + correctUuid + ", " + manager.getDeviceUUID());
        // The queue promise is resolved even on a mismatch, so the playrPromise callback alone
        // decides what happens next; a null device UUID compares as false.
        playrPromise.resolve(correctUuid.equals(manager.getDeviceUUID()));
        promise.resolve(this);
    }
}
