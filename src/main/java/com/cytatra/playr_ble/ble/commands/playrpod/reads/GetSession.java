/*
 * Downloads one recorded session from the pod. The constructor builds the request from the session
 * ID, and execute starts a fresh PlayrSession buffer for each run. Each incoming chunk is appended
 * to that buffer and reported as progress. Once the session is ready, it is cached to disk and
 * published into DeviceState, the device's read promise is cleared, and the command resolves or
 * rejects according to the session's error flag. Timeouts go to the caller's callback.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.reads;

import android.util.Log;

import com.cytatra.playr_ble.ble.Callback;
import com.cytatra.playr_ble.ble.commandqueue.BleCommand;
import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;
import com.cytatra.playr_ble.ble.commandqueue.BlePromise;
import com.cytatra.playr_ble.ble.commands.playrpod.CommandListenType;
import com.cytatra.playr_ble.ble.commands.playrpod.PlayrBleCommand;
import com.cytatra.playr_ble.ble.models.DeviceState;
import com.cytatra.playr_ble.ble.models.PlayrSession;
import com.cytatra.playr_ble.ble.utils.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class GetSession extends PlayrBleCommand {

    private final String TAG = GetSession.class.getSimpleName();

    private PlayrSession session;
    private File cacheDir;
    /**
     * Filled from the constructor's estimatedBytes argument and handed to each new PlayrSession.
     */
    private int estimatedNumMessages;
    /**
     * Highest progress value seen so far; a value lower than or equal to it is never reported.
     */
    private int syncProgress;
    /**
     * Zero means no progress report has been sent yet, which emitProgress uses to let the first
     * increase through at once.
     */
    private long lastProgressTime;
    Callback<Integer> progressCallback;
    Callback<String> timeOutCallback;

    public GetSession(int sessionId, File cacheDirectory, int estimatedBytes, boolean isPlayertekPod,
                      Callback<Integer> progressCallback, Callback<String> timeoutCallback) {
        super(CommandListenType.READ, 2, 30000, true);

        setSessionCommandId(sessionId, isPlayertekPod);
        cacheDir = cacheDirectory;
        estimatedNumMessages = estimatedBytes;
        this.progressCallback = progressCallback;
        this.timeOutCallback = timeoutCallback;
        lastProgressTime = 0;
        syncProgress = 0;
    }

    /**
     * Sets the command bytes that include the ID of the Session that is requested.
     * Command is **"D0001xxxx"** where xxxx is the Session ID as an upper-case hexadecimal string,
     * padded to at least 4 digits.
     *
     * @param sessionId The ID of the session to be retrieved.
     * @param isPlayertekPod A flag to indicate if the device is Playertek based or not.
     */
    private void setSessionCommandId(int sessionId, boolean isPlayertekPod) {
        // Example: session ID 26 gives "001A", so the command becomes "D0001001A". IDs above
        // 0xFFFF give more digits (65536 gives "10000"), and a negative ID prints as eight
        // two's-complement digits (-1 gives "FFFFFFFF").
        byte[] idBytes = String.format("%04X", sessionId).getBytes(StandardCharsets.UTF_8);
        setCommandId(StringUtil.appendByteArray("D0001".getBytes(StandardCharsets.UTF_8), idBytes), false, isPlayertekPod);
    }

    public void execute(BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        // A new buffer on each execute keeps a repeated run from appending to data left over from
        // an earlier attempt.
        session = new PlayrSession(cacheDir, estimatedNumMessages);
        super.execute(promise, device, state);
    }

    protected void bytesReceived(byte[] bytes, BlePromise<BleCommand> promise, BleDeviceInterface device, DeviceState state) {
        setKeepAlive(true);
        session.appendBytes(bytes);
        emitProgress(session);
        if (session.isReady()) {
            // The session is saved and stored in state even when errorOccurred is true, so
            // DeviceState.session also holds a failed download.
            session.saveFileToCache();
            state.session = session;
            device.clearReadPromise();

            if (!session.errorOccurred()) {
                Log.d(TAG, session.toString());
                promise.resolve(this);
            } else {
                promise.reject(this);
            }
        }
    }

    /**
     * Any timeout details are dropped; the callback always receives the same fixed message.
     */
    public void onTimeout() {
       timeOutCallback.callback("Call back happened");
    }

    // Reports progress on the first increase, then at most once every 5 seconds
    private void emitProgress(PlayrSession session) {
        int newProgress = session.getProgress();

        if (syncProgress < newProgress) {
            syncProgress = newProgress;
            // Example: progress 10 at t=0s is reported and stamps the time. Progress 20 at t=3s
            // only updates syncProgress. Progress 30 at t=6s is reported. An increase that arrives
            // inside the window is only sent if a later increase comes after it, so the final
            // value may never be reported.
            if (lastProgressTime == 0 && syncProgress > 0) {
                lastProgressTime = System.currentTimeMillis();
                progressCallback.callback(syncProgress);
            } else if (lastProgressTime != 0 &&
                    System.currentTimeMillis() - lastProgressTime > 5000) {
                lastProgressTime = System.currentTimeMillis();
                progressCallback.callback(syncProgress);
            }
        }
    }
}
