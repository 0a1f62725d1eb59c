package com.cytatra.playr_ble.ble.utils;

/**
 * The two kinds of pod the scanner keeps, told apart by their advertised name.
 */
public class PodUtil {

    public static boolean isPlayrDevice(String name) {
        return name != null && name.contains("PLAYR");
    }

    public static boolean isRonPod(String name) {
        return name != null && name.contains("RON-POD");
    }
}
