/*
 * Sends a pod's UUID, name and BLE address to the pairing endpoint in one JSON POST. It runs on a
 * worker thread and posts the result to its listener on the main thread. The result is a success
 * flag, a session number and an error text.
 */
package com.cytatra.playr_ble.ble.commands.playrpod.connection;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cytatra.playr_ble.ble.commandqueue.BleDeviceInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PairTask implements Runnable {
    private Handler mainHandler;
    private BleDeviceInterface device;

    private PairResponseListener pairResponseListener;

    private String endpoint = "https://pods.example/v1/pod";
    private String token = "YOUR_API_TOKEN";
    private String appVersion;


    PairTask(BleDeviceInterface bleDeviceInterface, Context applicationContext, String endpoint, String token, String appVersion) {
        // Binds the handler to the main looper, so listener calls happen on the main thread and
        // not on the thread running run().
        mainHandler = new Handler(applicationContext.getMainLooper());
        this.device = bleDeviceInterface;
        this.endpoint = endpoint;
        this.token = token;
        this.appVersion = appVersion;
    }

    public void setPairResponseListener(PairResponseListener listener) {
        pairResponseListener = listener;
    }

    @Override
    public void run() {
        String uuid = device.getDeviceUUID();
        String remoteName = device.getName();
        String remoteBleAddress = device.getMacAddress();

        Log.i("BleManager.doWork", "PairTask");

        HttpURLConnection con = null;
        try {
            URL url = new URL(endpoint);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // The token goes in the X-XSRF-TOKEN header, and the app version goes in its own
            // header.
            con.setRequestProperty("X-XSRF-TOKEN", this.token);
            con.setRequestProperty("appVersion", this.appVersion);
            con.setRequestProperty("Content-Type", "application/json");

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("uuid", uuid);
            jsonParam.put("localName", remoteName);
            jsonParam.put("bleAddress", remoteBleAddress);

            // The body is written and the stream is closed before getResponseCode, which then
            // blocks until the server answers.
            OutputStream os = con.getOutputStream();
            byte[] input = jsonParam.toString().getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();

            int code = con.getResponseCode();
            // Atomic holders let the posted lambda capture final references. The defaults of -1
            // and false stand for no session and failure.
            final AtomicInteger sessionNumber = new AtomicInteger(-1);
            final AtomicBoolean success = new AtomicBoolean(false);
            String errorMessage = "";

            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // Only the first line of the response body is read and parsed.
                String inputLine = bufferReader.readLine();
                bufferReader.close();

                success.set(true);

                try {
                    JSONObject responsePayload = new JSONObject(inputLine);
                    // A reply of {"sessionNumber":7} gives 7. A 200 reply whose body does not
                    // parse as JSON still counts as success but reports session 0, which is
                    // different from the -1 used for failures.
                    sessionNumber.set(responsePayload.getInt("sessionNumber"));
                } catch (JSONException e) {
                    sessionNumber.set(0);
                    Log.i("PairTask", e.getLocalizedMessage());
                }
            } else {
                // For non-200 codes, the first line of the error stream becomes the error text,
                // and PairToConnectedPod compares that text with its known errors.
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                errorMessage = bufferReader.readLine();
                bufferReader.close();
                Log.i("PairTask", errorMessage);
            }

            if (pairResponseListener != null) {
                // Copied to an effectively final local so the lambda can capture it.
                String error = errorMessage;
                mainHandler.post(() -> pairResponseListener.onPairResponse(device, success.get(), sessionNumber.get(), error));
            }
            con.disconnect();
        } catch (Exception e) {
            // Any exception, including one raised while reading the error body, ends the run as a
            // failed request, and the connection with its streams is closed.
            e.printStackTrace();
            if (con != null) {
                con.disconnect();
            }
            if (pairResponseListener != null) {
                // Exceptions report failure with session -1 and the exception message as the error
                // text.
                mainHandler.post(() -> pairResponseListener.onPairResponse(device, false, -1, e.getMessage()));
            }
        }
    }
}
