/*
 * Collects firmware text from exactly two UTF-8 chunks, joined in arrival order. After the second
 * chunk the model is complete, but it is marked as an error unless the first character is 'X' and
 * the third is '.'.
 */
package com.cytatra.playr_ble.ble.models;

import java.nio.charset.Charset;

public class PlayrFirmwareText extends ByteModel {
    private String firmware = "";

    public PlayrFirmwareText() {
        super();
    }

    @Override
    public void handleAddBytes(byte[] byteVals) {
        if (!isComplete) {
            try {
                String chunk = new String(byteVals, Charset.forName("UTF-8"));
                firmware += chunk;
                packetCount += 1;
                if (packetCount == 2) {
                    isComplete = true;
                    // Text shorter than three characters throws here, and the catch below records
                    // it as an error after the model is already complete.
                    if (firmware.charAt(0) != 'X' || firmware.charAt(2) != '.') {
                        errorOccurred = true;
                    }
                }
            } catch (Exception e) {
                errorOccurred = true;
            }
        }
    }

    @Override
    public String toString() {
        return firmware;
    }
}
