/*
 * Exercises the BLE module's read calls against simulated pods. Each Pod built in a test becomes
 * reachable by the module under its name and uuid, and its fields set the replies. Every call goes
 * through host.promise, and await runs the main looper until the promise settles, so scans,
 * connections and command queues all play out on Robolectric's clock. Adapter, permission and GPS
 * states come from Robolectric shadows, and adapter broadcasts turn into events that the host
 * records.
 */
package com.cytatra.playr_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.cytatra.playr.host.HostPromise;
import com.cytatra.playr.host.Pod;
import com.cytatra.playr.host.ReactHost;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlayrBleApiReadsTest {

    /**
     * Builds a session from its number. The fields are scaled from that number, and the payload of
     * the given size is filled from a Random seeded with it, so the same arguments always give the
     * same bytes. For session 13 the distance is 4200 + 13 = 4213, as checked below, and the start
     * time 36000 × 13 is non-zero, which the snapshot read needs.
     */
    static Pod.Session session(int number, int bytes) {
        byte[] data = new byte[bytes];
        new Random(number).nextBytes(data);
        return new Pod.Session(number, 36000 * number, 4200 + number, 300, 820, 5, 54000, data);
    }

    @Test
    public void reportsAdapterPermissionAndGpsStates() throws Exception {
        ReactHost host = new ReactHost();
        // getBluetoothState follows whether the default adapter is enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, host.promise("PlayrBleApi", "getBluetoothState").await().value());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(true, host.promise("PlayrBleApi", "getBluetoothState").await().value());

        // A fresh host has no location permission, so the first check gives false.
        assertEquals(false, host.promise("PlayrBleApi", "isLocationPermissionGranted").await().value());
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(true, host.promise("PlayrBleApi", "isLocationPermissionGranted").await().value());

        LocationManager locationManager = host.application.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, host.promise("PlayrBleApi", "isGPSEnabled").await().value());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, host.promise("PlayrBleApi", "isGPSEnabled").await().value());

        // Two state-change broadcasts, ON then TURNING_OFF, are idled so they get delivered. They
        // become two AdapterStateEvents carrying true and then false, so TURNING_OFF counts as not
        // on.
        for (int state : new int[]{BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF}) {
            host.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        ReactHost.idle(50);
        assertEquals("AdapterStateEvent", host.events.get(1).getKey());
        assertEquals(true, host.events.get(0).getValue());
        assertEquals(false, host.events.get(1).getValue());
    }

    @Test
    public void readsFirmwareBatteryAndStateOfAPlayrPod() throws Exception {
        ReactHost host = new ReactHost();
        // This second pod has podState 5, while the reads below return 3, so they reach the pod
        // named in the call and not another registered one.
        new Pod("PLAYR-0009", "00:11:22:33:44:99", -80, "uuid-0009").podState = 5;
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");

        assertEquals("X1.04.2", host.promise("PlayrBleApi", "getFirmwareVersion", pod.uuid, pod.name).await().value());
        assertEquals(77, host.promise("PlayrBleApi", "getBatteryLevel", pod.uuid, pod.name).await().value());
        assertEquals(3, host.promise("PlayrBleApi", "getPodState", pod.uuid, pod.name).await().value());

        // A text that is not a version fails; each retry asks for it again from its first part.
        pod.firmware = new String[]{"Y1.", "04.2"};
        // Cleared so that the count below covers only this call's commands.
        pod.commands.clear();
        assertTrue(host.promise("PlayrBleApi", "getFirmwareVersion", pod.uuid, pod.name).await().isRejected());
        // Four commands with these two leading bytes mean the first part was asked for four times
        // before the promise rejected.
        assertEquals(4, pod.commands.stream().filter(c -> c[0] == 0x2E && c[1] == 0x00).count());
    }

    @Test
    public void readsTheFullStateOfBothKindsOfPod() throws Exception {
        ReactHost host = new ReactHost();
        Pod playr = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        // Each pod gets a different active folder, so each full-state reply can be matched to its
        // own pod.
        playr.activeFolder = 7;
        Pod ptek = new Pod("RON-POD-0002", "00:11:22:33:44:66", -60, "uuid-0002");
        ptek.activeFolder = 4;

        ReadableMap full = (ReadableMap) host.promise("PlayrBleApi", "getPodFullState", playr.uuid, playr.name, true).await().value();
        assertEquals(3, full.getInt("podState"));
        assertEquals(77, full.getInt("batteryLevel"));
        assertEquals("X1.04.2", full.getString("firmwareVersion"));
        assertEquals(7, full.getInt("activeFolder"));
        assertEquals(1, playr.led);

        ReadableMap ptekState = (ReadableMap) host.promise("PlayrBleApi", "getPodFullState", ptek.uuid, ptek.name, true).await().value();
        assertEquals(3, ptekState.getInt("podState"));
        // The RON-POD pod reports a battery of 100 and the firmware text ptek, where the PLAYR pod
        // gives 77 and X1.04.2, so the two kinds of pod are read differently.
        assertEquals(100, ptekState.getInt("batteryLevel"));
        assertEquals("ptek", ptekState.getString("firmwareVersion"));
        assertEquals(4, ptekState.getInt("activeFolder"));
    }

    @Test
    public void readsSnapshotsAndTheActiveFolder() throws Exception {
        ReactHost host = new ReactHost();
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        pod.activeFolder = 3;
        pod.sessions.add(session(11, 100));
        pod.sessions.add(new Pod.Session(12, 0, 4000, 0, 800, 0, 100, new byte[0])); // no start time: not valid
        pod.sessions.add(session(13, 100));

        // With folder 3, the active one, both valid sessions come back. Session 12 is left out for
        // its zero start time, which leaves 11 and then 13.
        ReadableArray all = (ReadableArray) host.promise("PlayrBleApi", "getSnapshots", pod.uuid, pod.name, 3, 10).await().value();
        assertEquals(2, all.size());
        assertEquals(11, all.getMap(0).getInt("sessionNumber"));
        assertEquals(4213, all.getMap(1).getInt("distance"));
        assertEquals(820, all.getMap(1).getInt("topSpeed"));
        assertEquals(5, all.getMap(1).getInt("powerPlays"));
        assertEquals(54000, all.getMap(1).getInt("bleDuration"));

        // A folder argument of 0 is not treated like another folder: with 1 as its second argument
        // it returns one session, while 2, which is neither 0 nor the active folder, returns none.
        ReadableArray first = (ReadableArray) host.promise("PlayrBleApi", "getSnapshots", pod.uuid, pod.name, 0, 1).await().value();
        assertEquals(1, first.size());
        ReadableArray otherFolder = (ReadableArray) host.promise("PlayrBleApi", "getSnapshots", pod.uuid, pod.name, 2, 10).await().value();
        assertEquals(0, otherFolder.size());
        assertEquals(3, host.promise("PlayrBleApi", "getActiveFolderNumber", pod.uuid, pod.name).await().value());
    }

    @Test
    public void syncsASessionToACacheFile() throws Exception {
        ReactHost host = new ReactHost();
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        pod.sessions.add(session(26, 1234));
        pod.sessions.add(session(27, 0));

        // Session 26 holds 1234 bytes. The promise resolves to a file path, and that file must
        // hold exactly those bytes.
        HostPromise synced = host.promise("PlayrBleApi", "getSession", pod.uuid, pod.name, 26, 62).await();
        assertArrayEquals(pod.sessions.get(0).data, Files.readAllBytes(Paths.get((String) synced.value())));
        // At least one progress event is sent during the sync.
        assertEquals("ProgressEvent", host.events.get(0).getKey());

        // Session 27 has no bytes, so the sync rejects with code 604 and this message.
        HostPromise empty = host.promise("PlayrBleApi", "getSession", pod.uuid, pod.name, 27, 1).await();
        assertTrue(empty.isRejected());
        assertEquals("604", empty.code());
        assertEquals("Session Data Empty.", empty.message());
    }

    @Test
    public void aPodThatIsNotThereRejects() throws Exception {
        ReactHost host = new ReactHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter on, a uuid and name that match no registered pod reject, for a PLAYR
        // name and for a RON-POD name alike.
        assertTrue(host.promise("PlayrBleApi", "getPodState", "uuid-0404", "PLAYR-0404").await().isRejected());
        assertTrue(host.promise("PlayrBleApi", "getSnapshots", "uuid-0405", "RON-POD-0405", 0, 1).await().isRejected());
    }

    @Test
    public void stopScanStopsTheScanAndClearsTheQueue() throws Exception {
        ReactHost host = new ReactHost();
        Pod pod = new Pod("PLAYR-0001", "00:11:22:33:44:55", -50, "uuid-0001");
        // The read is started but not awaited, and the 300 ms idle lets it get as far as an active
        // LE scan.
        HostPromise state = host.promise("PlayrBleApi", "getPodState", "uuid-0001", "PLAYR-0001");
        ReactHost.idle(300);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        host.call("PlayrBleApi", "stopScan");
        // The stopped scan found nothing yet, so its command scans once more, for its own full
        // period (doubled to 3 s), before the queue moves on to the disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The pod state read queued behind the scan was dropped.
        assertTrue(pod.commands.isEmpty());
        // The dropped read's promise is left unsettled, not rejected.
        assertFalse(state.isSettled());
    }
}
