// Stand-in for a sports-tracking pod (a Bluetooth LE device that no machine here has), played through
// Robolectric's Bluetooth shadows. It answers every command that the app's ble/commands send, from
// the state it holds, asynchronously as a peripheral does.
package com.cytatra.playr.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

public class Pod {
    static final UUID SERVICE = UUID.fromString("D973F3E0-B19E-11E2-9E96-0800200C9A67");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID IDENTIFIER = UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A6A");
    static final UUID WRITE = UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A69");
    static final UUID READ = UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A68");
    static final UUID FW_WRITE = UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A6C");
    static final UUID FW_READ = UUID.fromString("D973F3E1-B19E-11E2-9E96-0800200C9A6B");
    private static final byte[] PLAYR_PASSWORD = {1, 0, 0, 0, 0, 0, 0};
    private static final byte[] PTEK_PASSWORD = {0, 0, 0, 0, 0, 0};
    private static final byte[] SESSION_END = {0, 10, 3, 4};

    /** One recorded session: its summary as the snapshot record holds it, and its data. */
    public static class Session {
        public final int number;
        public final long startTime;
        public final int distance, sprintDistance, topSpeed, powerPlays, duration;
        public final byte[] data;

        public Session(int number, long startTime, int distance, int sprintDistance, int topSpeed,
                       int powerPlays, int duration, byte[] data) {
            this.number = number;
            this.startTime = startTime;
            this.distance = distance;
            this.sprintDistance = sprintDistance;
            this.topSpeed = topSpeed;
            this.powerPlays = powerPlays;
            this.duration = duration;
            this.data = data;
        }
    }

    public final String name;
    public final String mac;
    public final String uuid;
    public int rssi;
    public int podState = 3;
    public int batteryLevel = 80;
    public int batteryRsoc = 765;
    public int batteryVoltage = 3900;
    public String[] firmware = {"X1.", "04.2"};
    public int activeFolder = 1;
    public final List<Session> sessions = new ArrayList<>();
    public int led;
    public boolean supervisor, flightMode, shippingMode, reset, poweredOff;
    /** Every command received, after its password. */
    public final List<byte[]> commands = new ArrayList<>();
    /** The firmware image as its packets arrive. */
    public byte[] firmwareImage;

    private final boolean mPlayr;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mIdentifier, mWrite, mRead, mFwWrite, mFwRead;
    private BitSet mFirmwarePackets;
    private int mFirmwarePacketCount;

    public Pod(String name, String mac, int rssi, String uuid) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.uuid = uuid;
        mPlayr = name.contains("PLAYR");
        mIdentifier = characteristic(IDENTIFIER, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        mWrite = characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        mRead = characteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        mRead.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        mFwWrite = characteristic(FW_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        mFwRead = characteristic(FW_READ, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The identifier is served as text, padded with NULs to 40 bytes.
        mIdentifier.setValue(Arrays.copyOf(uuid.getBytes(StandardCharsets.UTF_8), 40));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(mac);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        mHandler.post(this::advertise);
    }

    private BluetoothGattCharacteristic characteristic(UUID id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        mService.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Every 100 ms, while powered, each running scan sees the pod's advertisement. */
    private void advertise() {
        if (poweredOff) {
            return;
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        mHandler.postDelayed(this::advertise, 100);
    }

    /** A new GATT connection from the app: the pod sits between the gatt and the app's callback. */
    private void accept(BluetoothGatt gatt) {
        if (poweredOff) {
            return;
        }
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mHandler.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mHandler.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mHandler.post(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The replies are sent as notifications on the read characteristic whether or not
                // the app has written its CONFIG descriptor; a BLE peripheral notifies only after
                // the client has enabled notifications there.
                List<byte[]> replies = c == mFwWrite ? firmwareWrite(c.getValue()) : command(c.getValue());
                mHandler.post(() -> app.onCharacteristicWrite(g, c, status));
                for (byte[] reply : replies) {
                    mHandler.post(() -> {
                        mRead.setValue(reply);
                        app.onCharacteristicChanged(g, mRead);
                    });
                }
            }
        });
        shadowOf(gatt).addDiscoverableService(mService);
        for (BluetoothGattCharacteristic c : mService.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        mHandler.post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    /** Reads one command after its password and gives the notifications it answers with. */
    private List<byte[]> command(byte[] value) {
        byte[] password = mPlayr ? PLAYR_PASSWORD : PTEK_PASSWORD;
        byte[] cmd = startsWith(value, password) ? Arrays.copyOfRange(value, password.length, value.length) : value;
        commands.add(cmd);
        List<byte[]> replies = new ArrayList<>();
        String text = new String(cmd, StandardCharsets.US_ASCII);
        if (startsWith(cmd, new byte[]{0x24, 0x01})) {
            replies.add(new byte[]{(byte) podState});
        } else if (startsWith(cmd, new byte[]{0x24, 0x00})) {
            replies.add(new byte[]{(byte) batteryLevel, (byte) batteryRsoc, (byte) (batteryRsoc >> 8),
                    (byte) batteryVoltage, (byte) (batteryVoltage >> 8)});
        } else if (startsWith(cmd, new byte[]{0x24, 0x02})) {
            led = cmd[2];
        } else if (startsWith(cmd, new byte[]{0x2E, 0x00}) || startsWith(cmd, new byte[]{0x2E, 0x01})) {
            replies.add(firmware[cmd[1]].getBytes(StandardCharsets.US_ASCII));
        } else if (startsWith(cmd, new byte[]{0x2E, 0x03})) {
            supervisor = true;
        } else if (startsWith(cmd, new byte[]{0x03, 0x11}) && supervisor) {
            switch (cmd[2]) {
                case 0x01: shippingMode = true; break;
                case 0x02: reset = true; break;
                case 0x03: flightMode = true; break;
                case 0x0F: sessions.clear(); break;
                case 0x11: sessions.clear(); activeFolder = 0; break;
            }
        } else if (text.startsWith("X9hK7")) {
            poweredOff = true;
        } else if (text.startsWith("F") && cmd.length == 9) {
            replies.addAll(snapshots(Integer.parseInt(text.substring(1, 5)), Integer.parseInt(text.substring(5, 9), 16)));
        } else if (text.startsWith("D0001")) {
            replies.addAll(session(Integer.parseInt(text.substring(5), 16)));
        }
        return replies;
    }

    /** The header (active folder, session count) and one 32-byte record per session, in 20-byte packets. */
    private List<byte[]> snapshots(int count, int folder) {
        List<Session> listed = folder == 0 || folder == activeFolder
                ? sessions.subList(0, Math.min(count, sessions.size())) : new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(activeFolder >> 8);
        out.write(activeFolder);
        out.write(listed.size() >> 8);
        out.write(listed.size());
        for (Session s : listed) {
            byte[] r = new byte[32];
            r[0] = (byte) (s.number >> 8);
            r[1] = (byte) s.number;
            littleEndian(r, 2, s.distance, 2);
            littleEndian(r, 4, s.sprintDistance, 2);
            littleEndian(r, 8, s.topSpeed, 2);
            littleEndian(r, 14, s.startTime, 4);
            littleEndian(r, 26, s.duration, 4);
            littleEndian(r, 30, s.powerPlays, 2);
            out.write(r, 0, 32);
        }
        byte[] all = out.toByteArray();
        return packets(Arrays.copyOf(all, (all.length + 19) / 20 * 20));
    }

    private List<byte[]> session(int number) {
        List<byte[]> replies = new ArrayList<>();
        for (Session s : sessions) {
            if (s.number == number) {
                replies.addAll(packets(s.data));
            }
        }
        replies.add(Arrays.copyOf(SESSION_END, 20));
        return replies;
    }

    /**
     * The start instruction {4, size}, a status request {1, sequence} (its reply is what the
     * firmware read characteristic then holds), or a packet {index, data}, stored in place.
     */
    private List<byte[]> firmwareWrite(byte[] value) {
        if (value.length == 5 && value[0] == 4 && mFirmwarePackets == null) {
            int size = ((value[1] & 0xFF) << 24) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 8) | (value[4] & 0xFF);
            firmwareImage = new byte[size];
            mFirmwarePacketCount = (size + 17) / 18;
            mFirmwarePackets = new BitSet();
        } else if (value.length == 2 && value[0] == 1) {
            int start = mFirmwarePackets.nextClearBit(1);
            byte[] reply = new byte[18];
            reply[0] = value[1];
            if (start <= mFirmwarePacketCount) {
                reply[1] = (byte) (start >> 8);
                reply[2] = (byte) start;
                for (int i = 0; i < 120; i++) {
                    int index = start + i;
                    if (index > mFirmwarePacketCount || mFirmwarePackets.get(index)) {
                        reply[3 + i / 8] |= (byte) (1 << (i % 8));
                    }
                }
            }
            // Every packet in: block start 0, which the app reads as a finished flash.
            mFwRead.setValue(reply);
        } else if (value.length > 2) {
            int index = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
            System.arraycopy(value, 2, firmwareImage, (index - 1) * 18, value.length - 2);
            mFirmwarePackets.set(index);
        }
        return new ArrayList<>();
    }

    private static List<byte[]> packets(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += 20) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
        }
        return packets;
    }

    private static void littleEndian(byte[] target, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static boolean startsWith(byte[] value, byte[] prefix) {
        return value.length >= prefix.length && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix);
    }
}
