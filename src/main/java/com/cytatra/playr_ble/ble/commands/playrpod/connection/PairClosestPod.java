/*
 * Pairs with the first scanned pod that the server accepts. It queues connect-and-pair steps for
 * every device in deviceState.devices, then one final disconnect followed by the reject command.
 * The pairing outcome is reported through the shared resolve and reject commands, not through this
 * command's own promise.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import com.cytatra.playr_ble.ble.PlayrBleDevice;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.misc.RejectPromise;
import com.cytatra.playr_ble.ble.commands.misc.ResolvePromise;
import com.cytatra.playr_ble.ble.commands.misc.WaitForMs;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.GetUUID;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class PairClosestPod extends BleCommand {
    private ReactApplicationContext context;
    private String endpoint;
    private String token;
    private String appVersion;
    private ResolvePromise resolveCmd;
    private RejectPromise rejectCmd;

    public PairClosestPod(ReactApplicationContext context, String endpoint, String token, String appVersion, ResolvePromise resolveCmd, RejectPromise rejectCmd) {
        super(0, 30000);
        this.context = context;
        this.endpoint = endpoint;
        this.token = token;
        this.appVersion = appVersion;
        this.resolveCmd = resolveCmd;
        this.rejectCmd = rejectCmd;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface bleDeviceInterface, DeviceState deviceState) {
        // Clears any earlier pairing result so a stale one is never read after this run.
        deviceState.pairResponse = null;

        // An empty or missing device list means no scan result was stored, so there is nothing to
        // try.
        if (deviceState.devices == null || deviceState.devices.size() == 0) {
            promise.reject(this);
        } else {
            queuePairProcess(deviceState.devices, promise);
        }
    }

    private void queuePairProcess(List<PlayrBleDevice> devices, final BlePromise<BleCommand> promise) {
        final PlayrBleManager manager = PlayrBleManager.getInstance();

        // Each attempt connects by name, waits 500 ms around the connect, reads the UUID that
        // PairToConnectedPod needs, then pairs with clearQueueOnPair set. A successful pair clears
        // the command queue and queues resolveCmd, which drops the attempts still waiting.
        for (PlayrBleDevice device : devices) {
            manager.queue(
                new DisconnectFromPod(false),
                new WaitForMs(500),
                new ConnectToSpecificPod(device.getName()),
                new WaitForMs(500),
                new GetUUID(),
                new PairToConnectedPod(context, endpoint, token, appVersion, resolveCmd, rejectCmd, true)
            );
        }

        // Reached only when no pair attempt cleared the queue first, so the caller gets rejectCmd
        // after every device has been tried.
        manager.queue(
            new DisconnectFromPod(false),
            rejectCmd
        );

        // Resolves as soon as the steps are queued, before any of them has run.
        promise.resolve(this);
    }
}
