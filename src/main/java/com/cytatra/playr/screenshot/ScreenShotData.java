/*
 * Value type handed to screenshot listeners, built from a capture time, data path and filename.
 */
package com.cytatra.playr.screenshot;

public class ScreenShotData {
    public ScreenShotData(long dateTaken, String data, String filename) {
    }
}
