/*
 * Parses a status reply that lists which packets of a block arrived and collects the indices to
 * resend. Byte 0 must equal the expected sequence number, and bytes 1 and 2 give a nonzero
 * big-endian block start. Otherwise the error flag is set and the model stays incomplete. A
 * 15-byte bitmap follows with one bit per packet, least significant bit first.
 */
package com.cytatra.playr_ble.ble.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayrFwPacketStatus extends ByteModel {

    private short currentSequenceNumber;
    private int highestRequestedIndex;
    private List<Integer> resendIndices;
    public int blockStartNumber;
    private final String TAG = PlayrFwPacketStatus.class.getSimpleName();

    public PlayrFwPacketStatus(short expectedSequenceNumber, int highestRequestedIndex) {
        this.currentSequenceNumber = expectedSequenceNumber;
        this.highestRequestedIndex = highestRequestedIndex;
        this.resendIndices = new ArrayList<Integer>();
    }

    private int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    public List<Integer> getSendIndices() {
        return resendIndices;
    }

    @Override
    public void handleAddBytes(byte[] byteVals) {
        if (byteVals.length < 3) {
            Log.d("BLE_DEBUG", "bytes less than 3");
            errorMessages.add("bytes less than 3");
            errorOccurred = true;
            return;
        }

        // Only values 0 to 255 can come out here, so an expected sequence number outside that
        // range never matches.
        short seqNum = (short) unsignedByteToInt(byteVals[0]);
        blockStartNumber = (unsignedByteToInt(byteVals[1]) << 8) + unsignedByteToInt(byteVals[2]);
        Log.d(TAG, "Sequence Number: " + seqNum + " Block Start: " + blockStartNumber);
        if (blockStartNumber == 0 || seqNum != currentSequenceNumber) {
            errorOccurred = true;
        } else {
            Log.d("BLE_DEBUG", "Checking bitmap - Highest packet requested: " + highestRequestedIndex);
            // The upper bound is at least 18. A reply shorter than 18 bytes is zero-padded, so
            // missing bitmap bytes count as packets not received.
            byte[] bitmap = Arrays.copyOfRange(byteVals, 3, Math.max(byteVals.length, 3 + 15));
            String missingIndicesLog = "";
            for (int bmIdx = 0; bmIdx < 15; bmIdx++) {
                // Example: with a block start of 100, bitmap byte 2 bit 3 covers packet 100 + 16 +
                // 3 = 119.
                int firstPacketInByte = blockStartNumber + (bmIdx * 8);
                for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                    int shortIdx = firstPacketInByte + bitIdx;
                    // A highestRequestedIndex of 0 sets no upper limit. Otherwise, indices above
                    // it are skipped even when their bits are clear.
                    if ((highestRequestedIndex == 0 || shortIdx <= highestRequestedIndex)) {
                        byte bitToCheck = (byte) (1 << (bitIdx % 8));
                        byte currentByte = bitmap[bmIdx];

                        // A clear bit adds the index to the resend list.
                        if ((currentByte & bitToCheck) == 0) {
                            Log.d(TAG, "Marking index for a resend: " + shortIdx);
                            resendIndices.add(shortIdx);
                            missingIndicesLog += shortIdx + ",";
                        }
                    }
                }
            }

            if (missingIndicesLog.length() > 0) {
                Log.d("BLE_DEBUG", "Missing packets [" + missingIndicesLog + "]");
            } else {
                Log.d("BLE_DEBUG", "All packets received");
            }

            isComplete = true;
        }
    }
}
