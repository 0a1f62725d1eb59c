/*
 * Decodes a battery reading from at least five bytes: one unsigned level byte, then two
 * little-endian 16-bit values, the first of them scaled by 0.1.
 */
package com.cytatra.playr_ble.ble.models;

import java.security.InvalidParameterException;

public class PlayrBattery {

    private int mLevel = 0;
    private double mRSOC = 0;
    private int mVoltage = 0;

    public PlayrBattery(byte[] data) {
        if(data != null && data.length >= 5) {
            this.mLevel = data[0] & 0xFF;
            // Example: bytes 1 and 2 of 0xE8 and 0x03 give 3 × 256 + 232 = 1000, stored as 100.0.
            this.mRSOC = (((data[2] & 0xFF) << 8) + (data[1] & 0xFF)) * .1;
            this.mVoltage = ((data[4] & 0xFF) << 8) + (data[3] & 0xFF);
        } else {
            throw new InvalidParameterException("Data was not set");
        }
    }

    /**
     * Math.round rounds half up, so 99.5 becomes 100.
     */
    public int getRoundedBatteryLevel(){
        return (int)Math.round(this.mRSOC);
    }

    @Override
    public String toString() {
        return "Level: " + mLevel + " Voltage: " + mVoltage + " RSOC: " + mRSOC + "%";
    }
}
