/*
 * Joins two byte arrays into a new array.
 */
package com.cytatra.playr_ble.ble.utils;

public class StringUtil {

    /**
     * The first array followed by the second.
     */
    public static byte[] appendByteArray(byte[] first, byte[] second) {
        // Neither argument may be null; e.g. {1,2} and {3} give {1,2,3}.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
