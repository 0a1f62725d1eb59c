/*
 * Checks PlayrNative against the host's activity and application. The constant, the promise and
 * the callback must answer as expected. Each open...Settings method must start an activity with
 * its settings action. setScreenState, checkLocationPermission and the two lock methods must
 * change the window flags, the permission requests and the requested orientation.
 */
package com.cytatra.playr.playrnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.WindowManager;

import com.cytatra.playr.host.ReactHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlayrNativeModuleTest {

    @Test
    public void answersVersionMessageAndTimeZone() throws Exception {
        ReactHost host = new ReactHost();
        assertEquals("1.0", host.constants("PlayrNative").get("VERSION"));
        ReadableMap message = (ReadableMap) host.promise("PlayrNative", "appendNativeMessage", "hi").await().value();
        // The module appends " (inside android native)" to the text it was given and resolves with
        // a map holding it under "message".
        assertEquals("hi (inside android native)", message.getString("message"));

        Object[] zone = new Object[1];
        // getTimeZone answers through a callback rather than a promise; the one-element array
        // captures its first argument.
        host.call("PlayrNative", "getTimeZone", (Callback) args -> zone[0] = args[0]);
        assertEquals(TimeZone.getDefault().getID(), ((ReadableMap) zone[0]).getString("timeZone"));
    }

    @Test
    public void opensEachSettingsScreen() throws Exception {
        ReactHost host = new ReactHost();
        ShadowActivity activity = shadowOf(host.activity);
        String[][] screens = {{"openDeviceSettings", Settings.ACTION_SETTINGS},
                {"openBluetoothSettings", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"openLocationSettings", Settings.ACTION_LOCATION_SOURCE_SETTINGS}};
        for (String[] screen : screens) {
            host.call("PlayrNative", screen[0]);
            // getNextStartedActivity hands out started intents in order and consumes them, so each
            // call is matched with its own intent.
            Intent started = activity.getNextStartedActivity();
            assertEquals(screen[1], started.getAction());
        }
        host.call("PlayrNative", "openAppSettings");
        // The second openAppSettings is checked for its data URI, which names this app's package.
        assertEquals("package:com.cytatra.playr", activity.getNextStartedActivity().getDataString());
    }

    @Test
    public void controlsTheScreenPermissionAndOrientation() throws Exception {
        ReactHost host = new ReactHost();
        // Passing false sets FLAG_KEEP_SCREEN_ON; passing true clears it.
        host.call("PlayrNative", "setScreenState", false);
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.call("PlayrNative", "setScreenState", true);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without the permission, the call asks for fine location.
        host.call("PlayrNative", "checkLocationPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.call("PlayrNative", "checkLocationPermission");
        // Once it is granted, a second call asks for nothing, so the last request is still the
        // same object.
        assertSame(request, shadowOf(host.activity).getLastRequestedPermission());

        host.call("PlayrNative", "lockToPortrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        host.call("PlayrNative", "lockToLandscape");
        // Landscape lock uses the sensor variant, so either landscape side is allowed, while
        // portrait is the fixed value.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
    }
}
