/*
 * Flashes a firmware file onto a simulated pod and checks two things: the bytes the pod received
 * match the file exactly, and the progress events never fall and end at 100. A path to a file that
 * does not exist must reject with the loading error message.
 */
package com.cytatra.playr_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytatra.playr.host.HostPromise;
import com.cytatra.playr.host.Pod;
import com.cytatra.playr.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareTest {

    @Test
    public void flashesTheWholeFileWithRisingProgress() throws Exception {
        ReactHost host = new ReactHost();
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        // 18 × 300 − 7 = 5393 bytes, seven short of a multiple of 18, with content fixed by the
        // seed. The exact comparison below catches any byte lost, added or reordered.
        byte[] image = new byte[18 * 300 - 7];
        new Random(3).nextBytes(image);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);

        HostPromise update = host.promise("PlayrBleApi", "updateFirmware", pod.uuid, pod.name, file.getPath()).await();
        assertFalse(update.message(), update.isRejected());
        assertArrayEquals(image, pod.firmwareImage);
        int last = 0;
        // Every event must be a progress event with a value at least as large as the one before
        // it. last starts at 0, so a first value of 0 passes.
        for (Map.Entry<String, Object> event : host.events) {
            assertEquals("ProgressEvent", event.getKey());
            assertTrue((Integer) event.getValue() >= last);
            last = (Integer) event.getValue();
        }
        // The final value must reach 100, and an update that sent no events would leave last at 0
        // and fail here.
        assertEquals(100, last);
    }

    @Test
    public void aMissingFileRejects() throws Exception {
        ReactHost host = new ReactHost();
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        HostPromise update = host.promise("PlayrBleApi", "updateFirmware", pod.uuid, pod.name, "/no/such/firmware.bin").await();
        assertTrue(update.isRejected());
        assertEquals("Error occurred while loading the firmware file", update.message());
    }
}
