/*
 * Rebuilds the session list from a stream of chunks. The first chunk begins with a 4-byte header
 * holding the active folder and the session count; 32-byte session records follow, padded out to
 * whole 20-byte packets. When the expected packet count has arrived, the buffer is split into
 * PlayrSnapshot objects, keeping valid ones with distinct positive session numbers. A session
 * count of zero completes the model at once.
 */
package com.cytatra.playr_ble.ble.models;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PlayrSnapshots extends ByteModel {
    private int activeFolder = 0;
    private int sessionCount = 0;
    private int endPacketCount = 0;
    private ByteBuffer buffer;
    private List<PlayrSnapshot> snapshots = new ArrayList<PlayrSnapshot>();

    public WritableArray getJsSnapshots() {
        WritableArray snapshots = Arguments.createArray();
        for (PlayrSnapshot snapshot : this.snapshots) {
            snapshot.deviceUuid = "FIXME"; //Set device uuid here
            snapshots.pushMap(snapshot.toJsObject());
        }
        return snapshots;
    }

    public int getActiveFolder(){
        return this.activeFolder;
    }

    @Override
    protected void handleAddBytes(byte[] byteVals) {
        try {
            // The header is parsed from the first chunk, and that chunk is also stored, so record
            // offsets count from the start of the buffer.
            if (packetCount == 0) {
                activeFolder = parseActiveFolder(byteVals);
                sessionCount = parseSessionCount(byteVals);
                endPacketCount = calcNumMessages(sessionCount);

                // The buffer has one spare 20-byte slot beyond the expected packets. A chunk that
                // overflows it throws BufferOverflowException, which the catch below records as an
                // error.
                int dataBufferSize = (endPacketCount + 1) * 20;
                buffer = ByteBuffer.allocate(dataBufferSize);
            }

            if (sessionCount == 0) {
                isComplete = true;
                return;
            }

            packetCount += 1;

            // After an error, later chunks are still counted but not stored, and parsing never
            // runs.
            if (!errorOccurred) {
                buffer.put(byteVals);

                if (packetCount == endPacketCount) {
                    parseBufferToSnapshots();
                }
            }

        } catch (Exception e) {
            errorOccurred = true;
        }
    }

    private int parseActiveFolder(byte[] message) {
        int folder = 0;
        // A chunk of four bytes or fewer yields 0 here, and for the session count that completes
        // the model with no snapshots.
        if (message.length > 4) {
            folder = ((message[0] & 0xff) << 8) + (message[1] & 0xff); //Big Endian
        }
        return folder;
    }

    private int parseSessionCount(byte[] message) {
        int numSessions = 0;
        if (message.length > 4) {
            numSessions = ((message[2] & 0xff) << 8) + (message[3] & 0xff); //Big Endian
        }
        return numSessions;
    }

    private int calcNumMessages(int numSessions) {
        // Example: 3 sessions need 4 + 96 = 100 bytes, already a multiple of 20, so 5 packets. 2
        // sessions need 68 bytes, padded to 80, so 4 packets.
        int expectedBytes = 4 + (numSessions * 32);
        int bytePadding = expectedBytes % 20 != 0 ? (20 - (expectedBytes % 20)) : 0;
        expectedBytes += bytePadding;

        return expectedBytes / 20;
    }

    private void parseBufferToSnapshots() {
        List<Integer> sessionNumbers = new ArrayList<Integer>();
        ((Buffer) buffer).rewind();
        // The first pass rewinds and then jumps to offset 4 past the header. Later records are
        // read back to back.
        for (int i = 0; i < sessionCount; i++) {
            if (i == 0) {
                // skip the 4B "header" on the first session
                ((Buffer) buffer).position(4);
            }
            byte[] sessionBuffer = new byte[32];
            buffer.get(sessionBuffer, 0, 32); //Grabs next 32 bytes
            PlayrSnapshot snapshot = new PlayrSnapshot(sessionBuffer);
            int snapshotSession = snapshot.getSessionNumber();
            // When session numbers repeat, the first valid record in buffer order is kept.
            if (snapshot.isValidSession() && (snapshotSession > 0) && (!sessionNumbers.contains(snapshotSession))) {
                sessionNumbers.add(snapshotSession);
                snapshots.add(snapshot);
            }
        }
        isComplete = true;
    }

    @Override
    public String toString() {
        String output = "Snapshots: ";
        for (PlayrSnapshot s : snapshots) {
            output += s;
        }
        return output;
    }

}
