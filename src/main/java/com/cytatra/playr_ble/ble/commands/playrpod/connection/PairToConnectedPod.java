/*
 * Queue command that registers the currently connected pod with the pairing server. It starts a
 * PairTask on a new thread and finishes its promise from the task's main-thread callback. On
 * success, it stores a JSON summary in deviceState.pairResponse, optionally clears the command
 * queue, and then queues the shared resolve command. On failure, it rejects and may pass a known
 * server error text to the shared reject command.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.misc.RejectPromise;
import com.cytatra.playr_ble.ble.commands.misc.ResolvePromise;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.common.util.ArrayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PairToConnectedPod extends BleCommand {
    private PairTask pairTask;

    private ResolvePromise resolvePromiseCmd;
    private RejectPromise rejectPromiseCmd;
    private ReactApplicationContext context;

    private String endpoint;
    private String token;
    private String appVersion;
    private boolean clearQueueOnPair;
    /**
     * Only error texts listed here are forwarded as the reject reason; any other server error
     * rejects without setting one.
     */
    private String[] errors = new String[]{"server.error.existing.subscription.in.another.region"};

    public PairToConnectedPod(ReactApplicationContext context, String endpoint, String token, String appVersion, ResolvePromise resolvePromiseCmd, RejectPromise rejectPromiseCmd, boolean clearQueueOnPair) {
        super(0, 60000);
        this.context = context;
        this.endpoint = endpoint;
        this.token = token;
        this.appVersion = appVersion;
        this.resolvePromiseCmd = resolvePromiseCmd;
        this.rejectPromiseCmd = rejectPromiseCmd;
        this.clearQueueOnPair = clearQueueOnPair;
    }

    @Override
    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface bleDeviceInterface, DeviceState deviceState) {
        // Cleared first, so a rejected run leaves no earlier pairing result behind.
        deviceState.pairResponse = null;

        // An empty UUID means GetUUID produced nothing usable, and the server request would carry
        // no UUID.
        if (bleDeviceInterface == null || bleDeviceInterface.getDeviceUUID().equals("")) {
            promise.reject(this);
        } else {
            runPairTask(bleDeviceInterface, promise, deviceState);
        }
    }

    private void runPairTask(BleDeviceInterface bleDeviceInterface, final BlePromise<BleCommand> promise, DeviceState deviceState) {
        final PairToConnectedPod command = this;

        pairTask = new PairTask(bleDeviceInterface, context, endpoint, token, appVersion);
        pairTask.setPairResponseListener((device, success, sessionNumber, errorMessage) -> {
            // Ignores a response that arrives after the command has already finished, for example
            // after a timeout.
            if (hasAlreadyCompleted()) {
                return;
            }

            String uuid = device.getDeviceUUID();

            if (!success) {
                Log.i("PairClosestPod", uuid + " already paired");
                // An error text of exactly "server.error.existing.subscription.in.another.region"
                // becomes the reject reason, while a text such as "not found" rejects without one.
                if(ArrayUtils.contains(errors, errorMessage)){
                    rejectPromiseCmd.setReason(errorMessage);
                }
                promise.reject(command);
            } else {
                Log.i("PairClosestPod", uuid + " paired");

                JSONObject jsonParam = null;
                try {
                    jsonParam = new JSONObject();
                    jsonParam.put("uuid", uuid);
                    jsonParam.put("id", device.getMacAddress());
                    jsonParam.put("localName", device.getName());
                    // The server's session number is stored under lastSeen, so a session of 7
                    // gives lastSeen 7.
                    jsonParam.put("lastSeen", sessionNumber);
                } catch (JSONException e) {
                    Log.i("BleManager", "Failed to create pair response json object");
                    Log.i("BleManager", e.getLocalizedMessage());
                    // If building the JSON fails, pairResponse stays null but the command still
                    // resolves as paired.
                    jsonParam = null;
                }

                deviceState.pairResponse = jsonParam;

                PlayrBleManager manager = PlayrBleManager.getInstance();
                // Clearing the queue before queuing resolvePromiseCmd makes resolve the next
                // queued step. It also drops any later attempts and the final reject that
                // PairClosestPod queued.
                if (clearQueueOnPair) {
                    manager.clearCommandQueue();
                }
                manager.queue(resolvePromiseCmd);
                promise.resolve(command);
            }
        });
        // The network call runs off the calling thread, and the listener comes back on the main
        // thread through PairTask's handler.
        new Thread(pairTask).start();
    }
}
