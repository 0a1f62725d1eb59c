/*
 * Checks that ReactHost passes rejections and events through. A rejected promise keeps its error
 * code. An adapter broadcast is recorded as an event for JavaScript.
 */
package com.cytatra.playr.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactHostTest {

    @Test
    public void handsRejectsAndEventsThrough() throws Exception {
        ReactHost host = new ReactHost();

        File notJson = File.createTempFile("positional", ".json");
        Files.write(notJson.toPath(), "not json".getBytes());
        // Tag 2 names no created view, and the test expects VIEW_NOT_FOUND, not a complaint about
        // the file's content.
        HostPromise promise = host.promise("PitchPositionerAndroid", "setPositionalData", 2, notJson.getPath()).await();
        assertTrue(promise.isRejected());
        assertEquals("VIEW_NOT_FOUND", promise.code());

        // A Bluetooth STATE_ON broadcast should come out as the first recorded event,
        // AdapterStateEvent with the value true.
        host.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ReactHost.idle(50);
        assertEquals("AdapterStateEvent", host.events.get(0).getKey());
        assertEquals(true, host.events.get(0).getValue());
    }
}
