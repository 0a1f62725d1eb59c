/*
 * Exposes pod Bluetooth operations to JavaScript as promise-returning methods. Each method builds
 * an array of BleCommands and hands it to the PlayrBleManager singleton's queue; most route
 * through queueCommandsWithPodConnect, which wraps the commands with state clearing, connecting,
 * short waits, a ResolvePromise and a disconnect. The ResolvePromise turns the DeviceState
 * gathered by earlier commands into the promise value using a per-method DeviceStateParser. Every
 * queued request also arms the manager's cancel timer with TIMEOUT_MS. Adapter on/off changes and
 * transfer progress go to JavaScript as events, and module teardown unregisters the receiver,
 * clears the queue and disconnects.
 */
package com.cytatra.playr_ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.PlayrBleScanner;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commands.misc.ClearDeviceState;
import com.cytatra.playr_ble.ble.commands.misc.DeviceStateParser;
import com.cytatra.playr_ble.ble.commands.misc.RejectPromise;
import com.cytatra.playr_ble.ble.commands.misc.ResolvePromise;
import com.cytatra.playr_ble.ble.commands.misc.WaitForMs;
import com.cytatra.playr_ble.ble.commands.playrpod.connection.ConnectToPodByUuid;
import com.cytatra.playr_ble.ble.commands.playrpod.connection.DisconnectFromPod;
import com.cytatra.playr_ble.ble.commands.playrpod.connection.PairClosestPod;
import com.cytatra.playr_ble.ble.commands.playrpod.connection.ScanForPods;
import com.cytatra.playr_ble.ble.commands.playrpod.connection.ScanForSpecificPod;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.GetFirmware;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.GetPodState;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.GetSession;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.GetSnapshots;
import com.cytatra.playr_ble.ble.commands.playrpod.reads.battery.GetBatteryLevel;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.ClearPod;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.EnableFlightMode;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.EnableShippingMode;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.EnterSupervisorMode;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.FormatPod;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.ResetPod;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.SetLedState;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.TurnOffPod;
import com.cytatra.playr_ble.ble.commands.playrpod.writes.firmware.FwUpdateStart;
import com.cytatra.playr_ble.ble.models.ByteModel;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrBattery;
import com.cytatra.playr_ble.ble.models.PlayrFirmwareText;
import com.cytatra.playr_ble.ble.utils.BleUtil;
import com.cytatra.playr_ble.ble.utils.LocationSettingsUtil;
import com.cytatra.playr_ble.ble.utils.PodUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class PlayrBleApi extends ReactContextBaseJavaModule {

    private static final String NAME = "PlayrBleApi";
    /**
     * Scan window in milliseconds when looking for one already known pod.
     */
    private static final int SCAN_DURATION_MS = 1500;
    /**
     * Longer scan window used only when searching for any pod to pair.
     */
    private static final int SCAN_FOR_PAIR_DURATION_MS = 5000;
    /**
     * Passed to the manager's cancel timer for every request; 8 * 60000 = 480000 ms.
     */
    private static final int TIMEOUT_MS = 8 * 60000; // 8 minutes

    /**
     * Reports adapter changes to JavaScript as a boolean: only STATE_ON gives true, so turning on,
     * turning off and off all give false.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra falls back to ERROR, which is not STATE_ON and so is reported as
                // false.
                final int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                PlayrBleApi.this.sendEvent(PlayrEvent.AdapterStateEvent, state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    public PlayrBleApi(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registered here and unregistered in onCatalystInstanceDestroy; both must stay paired or
        // the receiver leaks past the module.
        reactContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The manager singleton receives the application context rather than the React context.
        PlayrBleManager.getInstance().setContext(reactContext.getApplicationContext());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        Log.d("BLE_DEBUG", " onCatalystInstanceDestroy");
        super.onCatalystInstanceDestroy();
        getReactApplicationContext().unregisterReceiver(mReceiver);
        // Runs after the super call and the unregister, so the final disconnect is queued even
        // while the bridge is going away.
        disconnectAndClearQueue();
    }

    @ReactMethod
    public void getBluetoothState(final Promise promise) {
        // Answers directly from the adapter without going through the command queue.
        boolean isBluetoothReady = BleUtil.isBluetoothAdapterEnabled();
        Log.d("PlayrBleApi", "Bluetooth Ready: " + isBluetoothReady);
        promise.resolve(isBluetoothReady);
    }

    @ReactMethod
    public void isLocationPermissionGranted(final Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        boolean hasPermission = false;
        try {
            // A NullPointerException from the check is logged and reported as false rather than
            // rejecting the promise.
            hasPermission = LocationSettingsUtil.isLocationPermissionEnabled(context);
        } catch (NullPointerException ex) {
            Log.d("PlayrBleApi", "Location Permission Error: " + ex.getMessage());
        }
        Log.d("PlayrBleApi", "Location Permission Granted: " + hasPermission);
        promise.resolve(hasPermission);
    }

    @ReactMethod
    public void isGPSEnabled(final Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        // Unlike the permission check, any exception here propagates out of the method.
        boolean gpsEnabled = LocationSettingsUtil.isGPSEnabled(context);
        Log.d("PlayrBleApi", "GPS Enabled: " + gpsEnabled);
        promise.resolve(gpsEnabled);
    }

    @ReactMethod
    public void searchAndPair(int timeOutInSeconds, String podAlias, String appVersion, String endpoint, final Promise promise) {
        // The same RejectPromise is both the timeout target and the failure path of
        // PairClosestPod, so the promise settles through one object.
        final RejectPromise rejectPromise = new RejectPromise(promise, "Couldn't find a pairable pod.");
        PlayrBleManager.getInstance().startCancelTimer(TIMEOUT_MS, rejectPromise);

        // On success JavaScript receives the string form of the pair response stored in the device
        // state.
        ResolvePromise successResolver = new ResolvePromise(promise, (DeviceState state) -> state.pairResponse.toString());

        // Example: 30 seconds and alias "Blue" give "30:Blue".
        String pairInfo = timeOutInSeconds + ":" + podAlias;
        // Scans for 5000 ms, waits 100 ms, then pairs the closest pod; there is no
        // ClearDeviceState or disconnect step as in queueCommandsWithPodConnect.
        queueCommands(new BleCommand[]{
                new ScanForPods(SCAN_FOR_PAIR_DURATION_MS),
                new WaitForMs(100),

                new PairClosestPod(getReactApplicationContext(), endpoint, pairInfo, appVersion, successResolver, rejectPromise)
        });
    }

    @ReactMethod
    public void stopScan() {
        disconnectAndClearQueue();
    }

    /**
     * The order matters: the queue is cleared before the disconnect is added, so clearing does not
     * throw that disconnect away.
     */
    private void disconnectAndClearQueue() {
        PlayrBleScanner.getInstance().stopScan();
        PlayrBleManager.getInstance().clearCommandQueue();
        queueCommands(new BleCommand[]{new DisconnectFromPod()});
    }

    @ReactMethod
    public void getFirmwareVersion(String podUuid, String podName, final Promise promise) {
        // Throwing marks the request as failed; a missing header, an error flag or empty text all
        // count as failure.
        DeviceStateParser successParser = (DeviceState state) -> {
            PlayrFirmwareText firmware = state.firmware;
            if (firmware == null || firmware.errorOccurred() || firmware.toString().equals("")) {
                throw new Exception("Error retrieving Firmware Header");
            }

            return firmware.toString();
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new GetFirmware()
        }, successParser);
    }

    @ReactMethod
    public void getBatteryLevel(String podUuid, String podName, final Promise promise) {
        DeviceStateParser successParser = (DeviceState state) -> {
            PlayrBattery battery = state.battery;
            if (battery == null) {
                throw new Exception("Error retrieving battery level");
            }

            // Resolves with the rounded level, not the raw reading.
            return battery.getRoundedBatteryLevel();
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new GetBatteryLevel()
        }, successParser);
    }

    @ReactMethod
    public void getPodState(String podUuid, String podName, final Promise promise) {
        DeviceStateParser successParser = (DeviceState state) -> {
            int currentState = state.podCurrentState;
            // -1 is treated as "no state was read" and turned into a failure.
            if (currentState == -1) {
                throw new Exception("Error retrieving pod state");
            }

            return currentState;
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new GetPodState()
        }, successParser);
    }

    @ReactMethod
    public void getPodFullState(String podUuid, String podName, boolean ledOn, final Promise promise) {
        // The name decides which command set and which connect strategy are used.
        boolean isPlayrPod = PodUtil.isPlayrDevice(podName);
        BleCommand[] commands;

        // Playr pods enter supervisor mode, set the LED, then read state, battery, firmware and
        // the first snapshot entry, with 100 ms gaps between writes and reads.
        if (isPlayrPod) {
            commands = new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),

                new SetLedState(ledOn, false),
                new WaitForMs(100),

                new GetPodState(),
                new WaitForMs(100),

                new GetBatteryLevel(),
                new WaitForMs(100),

                new GetFirmware(),
                new WaitForMs(100),

                new GetSnapshots(0, 1)
            };
        } else {
            // Other devices get only a single snapshot read with the third flag set to true.
            commands = new  BleCommand[]{ new GetSnapshots(0, 1, true)};
        }

        DeviceStateParser successParser = (DeviceState state) -> {
            WritableMap result = Arguments.createMap();

            // podState is always written for Playr pods; battery and firmware are added only when
            // they were read without error.
            if (isPlayrPod) {
                result.putInt("podState", state.podCurrentState);

                PlayrBattery battery = state.battery;
                if (battery != null) {
                    result.putInt("batteryLevel", battery.getRoundedBatteryLevel());
                }

                ByteModel firmware = state.firmware;
                if (firmware != null && !firmware.errorOccurred()) {
                    result.putString("firmwareVersion", state.firmware.toString());
                }
            } else if (state.podFound) {
                Log.d("PlayrBleApi", "Device state parser - pod found, defaulting state to 3");
                result.putInt("podState", 3);
                result.putInt("batteryLevel", 100);
                result.putString("firmwareVersion", "ptek");

            } else {
                // A missing pod still resolves, with a map holding at most activeFolder, rather
                // than rejecting.
                Log.d("PlayrBleApi", "Device state parser - pod not found");
            }

            // activeFolder is added for both device kinds whenever the snapshot read succeeded.
            ByteModel snapshots = state.snapshots;
            if (snapshots != null && !snapshots.errorOccurred()) {
                result.putInt("activeFolder", state.snapshots.getActiveFolder());
            }

            Log.d("PlayrBleApi", "PodState Response: " + result.toString());
            return result;
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, commands, successParser);
    }

    @ReactMethod
    public void getSnapshots(String podUuid, String podName, int offset, int limit, final Promise promise) {
        boolean isPtek = !PodUtil.isPlayrDevice(podName);

        // offset and limit are passed straight through; the third flag is true for non-Playr
        // devices.
        BleCommand command = new GetSnapshots(offset, limit, isPtek);

        DeviceStateParser successParser = (DeviceState state) -> {
            ByteModel snapshots = state.snapshots;
            if (snapshots == null || snapshots.errorOccurred()) {
                throw new Exception("Error occurred retrieving snapshots.");
            }

            return state.snapshots.getJsSnapshots();
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{command}, successParser);
    }

    @ReactMethod
    public void getActiveFolderNumber(String podUuid, String podName, final Promise promise) {
        boolean isPtek = !PodUtil.isPlayrDevice(podName);
        // Reads only the first entry, since just the active folder number is needed.
        BleCommand command = new GetSnapshots(0, 1, isPtek);

        DeviceStateParser successParser = (DeviceState state) -> {
            ByteModel snapshots = state.snapshots;
            if (snapshots == null || snapshots.errorOccurred()) {
                throw new Exception("Error occurred retrieving active folder number.");
            }

            return state.snapshots.getActiveFolder();
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{command}, successParser);
    }

    @ReactMethod
    public void getSession(String podUuid, String podName, int folder, int session, final Promise promise) {
        ContextWrapper context = getReactApplicationContext();
        // The session file goes under the app cache dir; progress is forwarded as ProgressEvent,
        // and a timeout emits an event named "Error Retrieving Snapshots".
        BleCommand command = new GetSession(folder, context.getCacheDir(), session, !PodUtil.isPlayrDevice(podName),
          progress -> sendEvent(PlayrEvent.ProgressEvent, progress),
          error -> emitDeviceEvent("Error Retrieving Snapshots", "Timeout happened on Get session"));

        DeviceStateParser successParser = (DeviceState state) -> {
            ByteModel sessionData = state.session;
            if (sessionData == null || sessionData.errorOccurred()) {
                if (sessionData != null) {
                    List<String> errors = state.session.getErrorMessages();
                    // Only this exact message is passed to JavaScript unchanged; any other session
                    // error collapses into the generic message below.
                    int sessionErrorIndex = errors.indexOf("Session Data Empty. Code: 604");
                    if (sessionErrorIndex > -1) {
                        String errorMessage = errors.get(sessionErrorIndex);
                        throw new Exception(errorMessage);
                    }
                }
                throw new Exception("Error occurred retrieving session.");
            }

            // Resolves with the path of the file the session was synced into.
            return state.session.getSyncedFilePath();
        };

        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{command}, successParser);
    }

    @ReactMethod
    public void turnOffPod(String podUuid, String podName, final Promise promise) {
        // Only non-Playr devices are connected to and sent TurnOffPod; Playr pods resolve true at
        // once without any Bluetooth traffic.
        if (!PodUtil.isPlayrDevice(podName)) {
            // With a null parser, the promise resolves with null once the pod was found.
            queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{new TurnOffPod()}, null);
        }  else {
            promise.resolve(Boolean.TRUE);
        }

    }

    @ReactMethod
    public void setLedState(String podUuid, String podName, boolean ledOn, boolean shouldBlink, final Promise promise) {
        // Send enter supervisor mode first before set led state
        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),
                new SetLedState(ledOn, shouldBlink)
        }, null);
    }

    @ReactMethod
    public void resetPod(String podUuid, String podName, final Promise promise) {
        // Send enter supervisor mode first before reset pod
        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),
                new ResetPod()
        }, null);
    }

    @ReactMethod
    public void clearPod(String podUuid, String podName, final Promise promise) {
        // Send enter supervisor mode first before clear pod
        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),
                new ClearPod()
        }, null);
    }

    @ReactMethod
    public void setFlightMode(String podUuid, String podName, final Promise promise) {
        // Send enter supervisor mode first before set flight mode state
        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),
                new EnableFlightMode()
        }, null);
    }

    @ReactMethod
    public void setShippingMode(String podUuid, String podName, final Promise promise) {
        // Send enter supervisor mode first before set shipping mode state
        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),
                new EnableShippingMode()
        }, null);
    }

    @ReactMethod
    public void formatPod(String podUuid, String podName, final Promise promise) {
        // Send enter supervisor mode first before format pod
        queueCommandsWithPodConnect(podUuid, podName, promise, new BleCommand[]{
                new EnterSupervisorMode(),
                new WaitForMs(100),
                new FormatPod()
        }, null);
    }

    @ReactMethod
    public void updateFirmware(String podUuid, String podName, String fwBinFilePath, final Promise promise) {
        final RejectPromise rejectPromise = new RejectPromise(promise, "Firmware update timed out.");
        // Scans by name only, then runs the update; there is no ClearDeviceState, resolver or
        // disconnect, and FwUpdateStart is handed the promise directly to settle it.
        PlayrBleManager.getInstance().startCancelTimer(TIMEOUT_MS, rejectPromise);

        // podUuid is unused
        queueCommands(new BleCommand[]{
                new ScanForSpecificPod(SCAN_DURATION_MS, podName),
                new WaitForMs(100),

                new EnterSupervisorMode(),
                new WaitForMs(100),

                new FwUpdateStart(fwBinFilePath, promise, progress -> sendEvent(PlayrEvent.ProgressEvent, progress))
        });
    }

    // Event emitting

    private void sendEvent(PlayrEvent event, Object object) {
        // Emits under the event's name field, with the payload passed as is.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event.name, object);
    }

    // Command queuing

    private void queueCommands(BleCommand[] commands) {
        // Hands the whole array to the manager's queue in one call, keeping the commands in this
        // order.
        PlayrBleManager.getInstance().queue(commands);
    }

    /*
        Scan for pod and connect first, then perform some commands,
        then disconnect from the pod
     */
    private void queueCommandsWithPodConnect(String podUuid, String podName, final Promise promise, BleCommand[] commands,
                                             DeviceStateParser parser) {
        // With no commands, nothing is queued and no timer is armed, so the promise stays pending.
        if (commands.length > 0) {
            // Without a parser of its own, the sequence resolves with null only when the pod was found.
            ResolvePromise resolver = new ResolvePromise(promise, parser != null ? parser : (DeviceState state) -> {
                if (!state.podFound) {
                    throw new Exception("Pod not found");
                }
                return null;
            });
            // The timer targets the resolver, the same object queued near the end of the sequence.
            PlayrBleManager.getInstance().startCancelTimer(TIMEOUT_MS, resolver);

            // Six fixed slots, three before and three after; example with one command gives length
            // 7: [0] clear, [1] connect, [2] wait, [3] command, [4] wait, [5] resolver, [6]
            // disconnect.
            BleCommand[] newCommands = new BleCommand[6 + commands.length];
            // Clearing first keeps results from an earlier request out of this request's parser.
            newCommands[0] = new ClearDeviceState();
            // Non-Playr devices connect by UUID and name, while Playr pods are found by scanning
            // for the name.
            newCommands[1] = !PodUtil.isPlayrDevice(podName)
                    ? new ConnectToPodByUuid(SCAN_DURATION_MS, podUuid, podName)
                    : new ScanForSpecificPod(SCAN_DURATION_MS, podName);
            newCommands[2] = new WaitForMs(100);

            for (int i = 0; i < commands.length; i++) {
                // Caller commands fill slots 3 up to length - 4, keeping their order.
                newCommands[i + 3] = commands[i];
            }

            newCommands[newCommands.length - 3] = new WaitForMs(100);
            // The resolver runs before the disconnect, so the parser sees the state while the
            // connection is still open.
            newCommands[newCommands.length - 2] = resolver;
            newCommands[newCommands.length - 1] = new DisconnectFromPod(true);

            this.queueCommands(newCommands);
        }
    }

    /**
     * Emits a plain string payload under a caller-chosen event name, unlike sendEvent which uses
     * PlayrEvent names.
     */
    private void emitDeviceEvent(String eventName, String data)
    {
        Log.i("GET", "GET " + data);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }
    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return NAME;
    }
}
