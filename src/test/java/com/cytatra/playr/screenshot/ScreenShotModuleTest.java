/*
 * Drives the screenshot module through the test host by inserting images into a content provider
 * registered under the media store's authority, idling the looper after each insert, and counting
 * the events the host records. One test checks that only a screenshot-named image, inserted while
 * the module is listening and the app is in the foreground, produces an event. The other checks
 * that starting to listen without the storage permission requests it and emits nothing.
 */
package com.cytatra.playr.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.cytatra.playr.host.MediaStoreProvider;
import com.cytatra.playr.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotModuleTest {

    /**
     * Inserts a row with a display name, a file path under the pictures folder and the current
     * time in seconds, then idles the host for 100 ms before the caller counts events.
     */
    private static void insertImage(ReactHost host, String name) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        image.put(MediaStore.Images.Media.DATA, "/sdcard/Pictures/" + name);
        image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        host.application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        ReactHost.idle(100);
    }

    @Test
    public void emitsAnEventForEachScreenshotWhileListeningInTheForeground() throws Exception {
        // The inserts below go to the media store's authority, so a provider must be registered
        // for it before any of them run.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ReactHost host = new ReactHost();
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.call("ScreenShotModule", "startListen");
        // The permission was granted beforehand, so startListen requests nothing.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());

        insertImage(host, "Screenshot_20261215.png");
        assertEquals(1, host.events.size());
        assertEquals("onScreenShotTaken", host.events.get(0).getKey());

        // Neither an image whose name is not a screenshot name nor a screenshot taken while paused
        // adds an event, so the count stays at 1.
        insertImage(host, "IMG_0001.jpg");
        host.context.onHostPause();
        insertImage(host, "Screenshot_20261216.png");
        assertEquals(1, host.events.size());

        // The host is resumed before stopListen, so the last unchanged count shows that stopping,
        // not pausing, is what silences the final screenshot.
        host.context.onHostResume(host.activity);
        host.call("ScreenShotModule", "stopListen");
        insertImage(host, "Screenshot_20261217.png");
        assertEquals(1, host.events.size());
    }

    @Test
    public void startListenAsksForTheStoragePermission() throws Exception {
        ReactHost host = new ReactHost();
        host.call("ScreenShotModule", "startListen");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(host.events.isEmpty());
    }
}
