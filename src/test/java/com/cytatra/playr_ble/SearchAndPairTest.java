/*
 * Runs searchAndPair end to end against simulated pods and a local PairingServer. The module
 * scans, picks a pod and registers the pairing with the server, whose maps of session numbers and
 * pairings set the replies and record the result. The arguments 30 and A1 are stored together as
 * the pairing value 30:A1, and the resolved value is JSON text describing the chosen pod. The
 * failure cases cover a pod already paired elsewhere, a server that is down and no pod in range,
 * and one test checks that a stopped search leaves the next one its full scan time.
 */
package com.cytatra.playr_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.cytatra.playr.host.HostPromise;
import com.cytatra.playr.host.PairingServer;
import com.cytatra.playr.host.Pod;
import com.cytatra.playr.host.ReactHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchAndPairTest {
    /**
     * A new server is made for each test instance and stopped after each test.
     */
    private final PairingServer server = new PairingServer();

    /**
     * Declares Exception because the field initializer that builds the server may throw a checked
     * exception.
     */
    public SearchAndPairTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pairsTheClosestPod() throws Exception {
        ReactHost host = new ReactHost();
        // This pod's signal is -70 against -40 for the other, and the pod closer to zero is the
        // one paired.
        new Pod("PLAYR-0002", "00:11:22:33:44:66", -70, "uuid-0002");
        Pod closest = new Pod("PLAYR-0001", "00:11:22:33:44:55", -40, "uuid-0001");
        // 41 is the session number the server holds for this uuid, and it comes back as lastSeen.
        server.sessionNumbers.put("uuid-0001", 41);

        HostPromise paired = host.promise("PlayrBleApi", "searchAndPair", 30, "A1", "2.3.0", server.url()).await();
        assertFalse(paired.message(), paired.isRejected());
        JSONObject response = new JSONObject((String) paired.value());
        assertEquals("uuid-0001", response.getString("uuid"));
        assertEquals(closest.mac, response.getString("id"));
        assertEquals(closest.name, response.getString("localName"));
        assertEquals(41, response.getInt("lastSeen"));
        // Only one pairing is stored, so the farther pod is never paired.
        assertEquals("30:A1", server.pairings.get("uuid-0001"));
        assertEquals(1, server.pairings.size());
    }

    @Test
    public void aPodPairedElsewhereRejectsWithTheServersReason() throws Exception {
        ReactHost host = new ReactHost();
        new Pod("PLAYR-0001", "00:11:22:33:44:55", -40, "uuid-0001");
        // An existing pairing under another value makes the server refuse, and the server's reason
        // becomes the rejection message.
        server.pairings.put("uuid-0001", "other-token");

        HostPromise paired = host.promise("PlayrBleApi", "searchAndPair", 30, "A1", "2.3.0", server.url()).await();
        assertTrue(paired.isRejected());
        assertEquals("server.error.existing.subscription.in.another.region", paired.message());
    }

    @Test
    public void anUnreachableServerRejectsWithoutWaitingForTheTimeout() throws Exception {
        ReactHost host = new ReactHost();
        new Pod("PLAYR-0001", "00:11:22:33:44:55", -40, "uuid-0001");
        // With the server stopped, the pod can be found but not paired, and the call rejects with
        // the same message as when no pod is found. await gives up after 60 s of clock, far short
        // of the eight-minute cancel timer idled through below, so the rejection must come early.
        server.stop();

        HostPromise paired = host.promise("PlayrBleApi", "searchAndPair", 30, "A1", "2.3.0", server.url()).await();
        assertTrue(paired.isRejected());
        assertEquals("Couldn't find a pairable pod.", paired.message());
    }

    @Test
    public void aStoppedSearchDoesNotCutTheNextOneShort() throws Exception {
        ReactHost host = new ReactHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The first search is started and then stopped after 1 s, and its promise is never
        // checked.
        host.promise("PlayrBleApi", "searchAndPair", 30, "A1", "2.3.0", server.url());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.call("PlayrBleApi", "stopScan");
        // The second search starts at 1 s. After another 4.2 s the clock is at 5.2 s, past the
        // point where the first search's scan would have ended, so the pod appearing now is found
        // only if the stopped search did not cut the new scan short.
        HostPromise paired = host.promise("PlayrBleApi", "searchAndPair", 30, "A1", "2.3.0", server.url());
        // Past the end of the first search's 5 s scan, a pod comes into range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4200));
        new Pod("PLAYR-0001", "00:11:22:33:44:55", -40, "uuid-0001");

        assertFalse(paired.await().isRejected());
        assertEquals("30:A1", server.pairings.get("uuid-0001"));
    }

    @Test
    public void noPodInRangeRejects() throws Exception {
        ReactHost host = new ReactHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostPromise paired = host.promise("PlayrBleApi", "searchAndPair", 30, "A1", "2.3.0", server.url());
        // Idling 6 s runs past the 5 s scan.
        ReactHost.idle(6000);
        // The pairing's cancel timer ends a search that found nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertTrue(paired.await().isRejected());
        assertEquals("Couldn't find a pairable pod.", paired.message());
    }
}
