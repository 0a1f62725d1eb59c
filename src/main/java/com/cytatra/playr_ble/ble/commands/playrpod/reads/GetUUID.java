/*
 * Reads the device's UUID through the device's own UUID request rather than a command write. The
 * reply bytes are decoded as UTF-8, trimmed, stored on the device, and the queue promise is
 * resolved. A rejected read, a false return from the request, or a null device rejects the promise
 * instead.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.reads;

import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;

import java.nio.charset.StandardCharsets;

public class GetUUID extends BleCommand {

    public GetUUID() {
        super(2, 1000);
    }

    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        if (device != null) {
            // Inside the anonymous BlePromise, this refers to that inner object, so the command is
            // captured here to settle the outer promise.
            GetUUID command = this;
            boolean requestUUID = device.requestUUID(new BlePromise<byte[]>() {
                @Override
                public void resolve(byte[] bytes) {
                    String uuid = new String(bytes, StandardCharsets.UTF_8).trim();
                    device.setDeviceUUID(uuid);
                    Log.i("PairClosestPod", "UUID Found for " + device.getName()  + ": " + device.getDeviceUUID());
                    promise.resolve(command);
                }

                @Override
                public void reject(byte[] bytes) {
                    Log.d("PairClosestPod", "UUID Rejected. ");
                    promise.reject(command);
                }
            });

            Log.d("PairClosestPod", "UUID Write Success: " + requestUUID);
            // A false return rejects the promise immediately; the callbacks above are the only
            // other path that settles it.
            if (!requestUUID) {
                promise.reject(this);
            }
        } else {
            promise.reject(this);
        }
    }
}
