package com.cytatra.playr_ble.ble.models;

import com.cytatra.playr_ble.ble.Callback;
import com.facebook.react.bridge.Promise;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;

/**
 * A firmware image and the state of its transfer. Packets are numbered from 1: packet i is its
 * index as two bytes, big endian, then up to 18 bytes of the image from offset (i - 1) * 18.
 */
public class PlayrFirmware {

    private static final int PACKET_DATA_SIZE = 18;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private final Promise mAppPromise;
    private final Callback<Integer> mProgressCallback;

    private byte[] mImage = new byte[0];
    private short mSequenceNumber = 0;
    private int mPacketIndex = 0;
    private int mHighestPacketIndexRequested = 0;
    private final BitSet mPacketsHandedOut = new BitSet();

    public PlayrFirmware(Promise appPromise, Callback<Integer> progressCallback) {
        mAppPromise = appPromise;
        mProgressCallback = progressCallback;
    }

    public Promise getAppPromise() {
        return mAppPromise;
    }

    /**
     * Reads the whole file. A missing or empty file throws.
     */
    public void loadFirmware(String path) throws IOException {
        byte[] image = Files.readAllBytes(new File(path).toPath());
        if (image.length == 0) {
            throw new IOException("Firmware file is empty: " + path);
        }
        mImage = image;
    }

    /**
     * The start instruction: a length byte of 4, then the image size as four bytes, big endian.
     */
    public byte[] getBleInstruction() {
        int size = mImage.length;
        return new byte[]{4, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size};
    }

    public int getMaxPacketIndex() {
        return (mImage.length + PACKET_DATA_SIZE - 1) / PACKET_DATA_SIZE;
    }

    /**
     * Null outside 1..getMaxPacketIndex().
     */
    public byte[] getPacket(int index) {
        if (index < 1 || index > getMaxPacketIndex()) {
            return null;
        }

        mPacketIndex = index;
        mHighestPacketIndexRequested = Math.max(mHighestPacketIndexRequested, index);
        mPacketsHandedOut.set(index);

        int offset = (index - 1) * PACKET_DATA_SIZE;
        byte[] data = Arrays.copyOfRange(mImage, offset, Math.min(offset + PACKET_DATA_SIZE, mImage.length));
        byte[] packet = new byte[2 + data.length];
        packet[0] = (byte) (index >> 8);
        packet[1] = (byte) index;
        System.arraycopy(data, 0, packet, 2, data.length);
        return packet;
    }

    public int getPacketIndex() {
        return mPacketIndex;
    }

    public int getHighestPacketIndexRequested() {
        return mHighestPacketIndexRequested;
    }

    public short getSequenceNumber() {
        return mSequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        mSequenceNumber = sequenceNumber;
    }

    /**
     * Hands the share of packets sent so far, 0..100, to the progress callback.
     */
    public void updateProgress() {
        int maxPacketIndex = getMaxPacketIndex();
        if (maxPacketIndex > 0) {
            mProgressCallback.callback(mHighestPacketIndexRequested * 100 / maxPacketIndex);
        }
    }

    /**
     * True once every packet has been handed out at least once.
     */
    public boolean isFlashComplete() {
        return mPacketsHandedOut.cardinality() == getMaxPacketIndex();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
