/*
 * Checks the BLE module's write calls against a simulated pod: each promise must resolve, and the
 * test then reads the flag or data the call changed on the Pod. The writes run in sequence on one
 * pod, so later checks see the state left by earlier calls. Turning a pod off depends on its kind
 * of name, and a uuid that matches no pod rejects.
 */
package com.cytatra.playr_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytatra.playr.host.HostPromise;
import com.cytatra.playr.host.Pod;
import com.cytatra.playr.host.ReactHost;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayrBleApiWritesTest {

    /**
     * Awaits the promise and fails with the rejection message, so a failing write shows its
     * reason.
     */
    private static void resolves(HostPromise promise) {
        promise.await();
        assertFalse(promise.message(), promise.isRejected());
    }

    @Test
    public void writesChangeThePodAfterSupervisorMode() throws Exception {
        ReactHost host = new ReactHost();
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        pod.sessions.add(PlayrBleApiReadsTest.session(11, 100));

        // The led write puts the pod in supervisor mode. With the arguments false and true, the
        // led field becomes 0b10, so the second flag sets bit 1.
        resolves(host.promise("PlayrBleApi", "setLedState", pod.uuid, pod.name, false, true));
        assertTrue(pod.supervisor);
        assertEquals(0b10, pod.led);
        resolves(host.promise("PlayrBleApi", "setFlightMode", pod.uuid, pod.name));
        assertTrue(pod.flightMode);
        resolves(host.promise("PlayrBleApi", "setShippingMode", pod.uuid, pod.name));
        assertTrue(pod.shippingMode);
        resolves(host.promise("PlayrBleApi", "resetPod", pod.uuid, pod.name));
        assertTrue(pod.reset);

        // After clearPod, getSnapshots for folder 0 returns nothing.
        resolves(host.promise("PlayrBleApi", "clearPod", pod.uuid, pod.name));
        ReadableArray snapshots = (ReadableArray) host.promise("PlayrBleApi", "getSnapshots", pod.uuid, pod.name, 0, 10).await().value();
        assertEquals(0, snapshots.size());

        // A session added after the clear is removed by formatPod, which also leaves the active
        // folder at 0.
        pod.sessions.add(PlayrBleApiReadsTest.session(12, 100));
        resolves(host.promise("PlayrBleApi", "formatPod", pod.uuid, pod.name));
        assertTrue(pod.sessions.isEmpty());
        assertEquals(0, host.promise("PlayrBleApi", "getActiveFolderNumber", pod.uuid, pod.name).await().value());
    }

    @Test
    public void turnsOffARonPodButNotAPlayrPod() throws Exception {
        ReactHost host = new ReactHost();
        Pod ptek = new Pod("RON-POD-0002", "00:11:22:33:44:66", -60, "uuid-0002");

        resolves(host.promise("PlayrBleApi", "turnOffPod", ptek.uuid, ptek.name));
        assertTrue(ptek.poweredOff);

        // Turning off a PLAYR-named pod resolves true at once, without await and with no pod
        // registered under that uuid.
        HostPromise playr = host.promise("PlayrBleApi", "turnOffPod", "uuid-0001", "PLAYR-0001");
        assertEquals(Boolean.TRUE, playr.value());
    }

    @Test
    public void aWriteToAPodThatIsNotThereRejects() throws Exception {
        ReactHost host = new ReactHost();
        new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        assertTrue(host.promise("PlayrBleApi", "resetPod", "uuid-0404", "PLAYR-0404").await().isRejected());
    }
}
