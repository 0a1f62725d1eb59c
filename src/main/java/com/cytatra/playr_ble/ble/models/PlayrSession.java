/*
 * Collects the raw bytes of a session transfer in memory, then writes them to a temporary file in
 * the cache directory. Each chunk is appended and advances the progress value until a chunk
 * starting with 0, 10, 3, 4 marks the end; that marker chunk is not stored. saveFileToCache is a
 * separate call that forces progress to 100, writes the file and records its path.
 */
package com.cytatra.playr_ble.ble.models;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PlayrSession extends ByteModel {

    private ByteArrayOutputStream buffer;
    private int estimateTotalPackets;
    private int progressPercentage;
    private File cacheDir;
    private String syncedFilePath;
    private final String TAG = PlayrSession.class.getSimpleName();

    public PlayrSession(File cacheDir, int estimateMessages) {
        super();
        this.cacheDir = cacheDir;
        this.estimateTotalPackets = estimateMessages;
        this.progressPercentage = 0;
        buffer = new ByteArrayOutputStream();
        syncedFilePath = null;
    }

    @Override
    protected void handleAddBytes(byte[] byteVals) {
        if (!isLastMessage(byteVals)) {
            appendBytesToSession(byteVals);
        } else {
            isComplete = true;
        }
    }

    private boolean isLastMessage(byte[] partialPacket) {
        // Four bytes are read here, so a chunk shorter than four bytes throws
        // ArrayIndexOutOfBoundsException out through appendBytes.
        return partialPacket[0] == 0 && partialPacket[1] == 10 && partialPacket[2] == 3 && partialPacket[3] == 4;
    }

    private void appendBytesToSession(byte[] byteVals) {
        packetCount += 1;
        try {
            buffer.write(byteVals);
            updateProgress();
        } catch (Exception e) {
            errorOccurred = true;
            errorMessages.add(e.getMessage());
        }
    }

    private void updateProgress(int currentProgress) {
        // Progress only ever increases.
        if (progressPercentage < currentProgress) {
            progressPercentage = currentProgress;
        }
    }

    private void updateProgress() {
        // Example: 30 of an estimated 120 packets gives 25. The value passes 100 when the estimate
        // is too low. An estimate of 0 divides to infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        updateProgress((int)((((float) packetCount) / estimateTotalPackets) * 100.0f));
    }

    public void saveFileToCache() {
        Log.d(TAG, "Received all bytes for session");
        OutputStream os = null;

        try {
            updateProgress(100);

            // Each call makes a new, uniquely named file. The path is recorded before writing, so
            // it is set even if the write fails.
            File tempFile = File.createTempFile("session", null, cacheDir);
            syncedFilePath = tempFile.getAbsolutePath();
            os = new FileOutputStream(tempFile);
            buffer.writeTo(os);

            buffer.flush();
            os.flush();

        } catch (Exception e) {
            errorOccurred = true;
            errorMessages.add(e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                errorOccurred = true;
                errorMessages.add(e.getMessage());
            }

        }

        Log.d(TAG, "file location: " + syncedFilePath);
        // This check runs after writing, so a file is still created when one or no packets
        // arrived.
        if (packetCount <= 1) {
            errorOccurred = true;
            errorMessages.add("Session Data Empty. Code: 604");
        }
    }

    public int getProgress() {
        return progressPercentage;
    }

    public String getSyncedFilePath() {
        return syncedFilePath;
    }

    @Override
    public String toString() {
        return "Session: ";
    }

}
