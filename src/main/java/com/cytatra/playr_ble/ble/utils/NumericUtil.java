package com.cytatra.playr_ble.ble.utils;

public class NumericUtil {

    /**
     * The byte's unsigned value, 0..255.
     */
    public static int UInt(byte value) {
        return value & 0xFF;
    }
}
