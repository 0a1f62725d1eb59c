/*
 * Native module PlayrNative, whose methods JS can call. They echo a message through a promise,
 * open system settings screens, report the default time zone, keep the screen on, request fine
 * location, and lock the orientation. Calls that need the current Activity do nothing when there
 * is none. Each settings call catches and prints its exceptions, so JS never receives an error
 * from it.
 */
package com.cytatra.playr.playrnative;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.cytatra.playr.utility.PermissionUtility;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class PlayrNativeModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "PlayrNative";
    /**
     * Static, so each constructed module overwrites it.
     */
    private static ReactApplicationContext reactContext;

    private static final String MODULE_VERSION = "1.0";

    public PlayrNativeModule(@NonNull ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("VERSION", MODULE_VERSION);
        return constants;
    }

    @ReactMethod
    public void appendNativeMessage(String message, Promise promise) {
        // For example, "hi" resolves to {message: "hi (inside android native)"}; this method never
        // rejects.
        String updatedMessage = message + " (inside android native)";

        WritableMap map = Arguments.createMap();
        map.putString("message", updatedMessage);

        promise.resolve(map);
    }

    @ReactMethod
    public void openDeviceSettings() {
        try{
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // Uses request code 0, and no result is read back; a failure, such as no activity able
            // to handle the intent, is only printed.
            getReactApplicationContext().startActivityForResult(intent, 0, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void openBluetoothSettings() {
        try{
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            getReactApplicationContext().startActivityForResult(intent, 0, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void openAppSettings() {
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // With no current Activity this throws, the handler below catches it, and nothing
            // opens.
            Uri uri = Uri.fromParts("package", getCurrentActivity().getPackageName(), null);
            intent.setData(uri);
            getReactApplicationContext().startActivityForResult(intent, 0, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void openLocationSettings() {
        try{
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getReactApplicationContext().startActivityForResult(intent, 0, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void getTimeZone(Callback callback) {
        try {
            WritableMap eventParams = Arguments.createMap();
            // The IANA ID of the device zone, for example "America/New_York".
            eventParams.putString("timeZone", TimeZone.getDefault().getID());
            callback.invoke(eventParams);
        } catch (Exception ex) {
            // A failure comes back through the same callback under the key Error instead of
            // timeZone, so JS has to check which key is present.
            WritableMap eventParams = Arguments.createMap();
            eventParams.putString("Error", "Could not get timezone");
            callback.invoke(eventParams);
        }
    }

    @ReactMethod
    public void setScreenState(final boolean allowSleep) {
        final Activity activity = getCurrentActivity();

        if (activity != null) {
            // Window flags have to be changed on the UI thread, and bridge methods do not run
            // there.
            activity.runOnUiThread(() -> {
                if (allowSleep) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    @ReactMethod
    public void checkLocationPermission() {
        // A request is made only when the permission is not yet granted. The result goes to the
        // Activity's permission callback with this request code, not back to JS.
        if (!PermissionUtility.checkFineLocationPermission(getReactApplicationContext())) {
            if (getCurrentActivity() != null) {
                try {
                    ActivityCompat.requestPermissions(getCurrentActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1235);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @ReactMethod
    public void lockToPortrait() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // Fixed portrait, whatever way the device is held.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @ReactMethod
    public void lockToLandscape() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // Lets the sensor choose between the two landscape directions.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
