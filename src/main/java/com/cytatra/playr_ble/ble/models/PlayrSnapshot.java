/*
 * Decodes one 32-byte session record into fields. From it the class derives a start date and an
 * estimated message count, and it can be exported as a React Native map. Most fields are unsigned
 * little-endian integers; the session number is big-endian. The start time counts tenths of a
 * second from the stated base date, and snapshots sort newest first by that date.
 */
package com.cytatra.playr_ble.ble.models;

import android.util.Base64;

import com.cytatra.playr_ble.ble.utils.NumericUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PlayrSnapshot implements Serializable, Comparable<PlayrSnapshot> {
    private byte[] snapshotBuffer;
    public String deviceUuid;
    private int sessionNumber;
    private int totalDistance;
    private int totalSprintDistance;
    private int topSpeed;
    private int powerPlays;
    private int bleDuration;
    private BigInteger startTime;
    private int estimatedNumMessages;

    private Date sessionDate;

    /**
     * Indexes 0 to 31 are read directly, so a buffer shorter than 32 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public PlayrSnapshot(byte[] snapshotBuffer) {
        this.snapshotBuffer = snapshotBuffer;
        sessionNumber = (NumericUtil.UInt(snapshotBuffer[0]) << 8) + NumericUtil.UInt(snapshotBuffer[1]); //byte 0 -1 (Big Endian)
        totalDistance = (NumericUtil.UInt(snapshotBuffer[3]) << 8) + NumericUtil.UInt(snapshotBuffer[2]); //byte 2 -3 (Little Endian)
        totalSprintDistance = (NumericUtil.UInt(snapshotBuffer[5]) << 8) + NumericUtil.UInt(snapshotBuffer[4]); //byte 4 -5 (Little Endian)
        int maxAccelerationX = (NumericUtil.UInt(snapshotBuffer[7]) << 8) + NumericUtil.UInt(snapshotBuffer[6]); //byte 6 -7 (Little Endian)
        topSpeed = (NumericUtil.UInt(snapshotBuffer[9]) << 8) + NumericUtil.UInt(snapshotBuffer[8]); //byte 8 -9 (Little Endian)
        powerPlays = (NumericUtil.UInt(snapshotBuffer[31]) << 8) + NumericUtil.UInt(snapshotBuffer[30]); //byte 30-31 (Little Endian)

        //skipped fields
        int accelX = (NumericUtil.UInt(snapshotBuffer[13]) << 24) + (NumericUtil.UInt(snapshotBuffer[12]) << 16) + (NumericUtil.UInt(snapshotBuffer[11]) << 8) + NumericUtil.UInt(snapshotBuffer[10]); //byte 10-13 (Little Endian)
        int accelY = (NumericUtil.UInt(snapshotBuffer[21]) << 24) + (NumericUtil.UInt(snapshotBuffer[20]) << 16) + (NumericUtil.UInt(snapshotBuffer[19]) << 8) + NumericUtil.UInt(snapshotBuffer[18]); //byte 18-21 (Little Endian)
        int disupbuat = (NumericUtil.UInt(snapshotBuffer[25]) << 24) + (NumericUtil.UInt(snapshotBuffer[24]) << 16) + (NumericUtil.UInt(snapshotBuffer[23]) << 8) + NumericUtil.UInt(snapshotBuffer[22]); //byte 22-25 (Little Endian)

        // Byte 29 is shifted into the int sign bit, so when it is 0x80 or higher the duration
        // comes out negative and fails isValidSession.
        bleDuration = (NumericUtil.UInt(snapshotBuffer[29]) << 24) + (NumericUtil.UInt(snapshotBuffer[28]) << 16) + (NumericUtil.UInt(snapshotBuffer[27]) << 8) + NumericUtil.UInt(snapshotBuffer[26]); //byte 26-29 (Little Endian)
        //parse starttime to sessionDate
        startTime = new BigInteger(String.valueOf(NumericUtil.UInt(snapshotBuffer[17])))
                .shiftLeft(24)
                .add(new BigInteger(String.valueOf(NumericUtil.UInt(snapshotBuffer[16]))).shiftLeft(16))
                .add(new BigInteger(String.valueOf(NumericUtil.UInt(snapshotBuffer[15]))).shiftLeft(8))
                .add(new BigInteger(String.valueOf(NumericUtil.UInt(snapshotBuffer[14]))));

        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, hence 12-1 for December. The UTC zone makes the base
        // date independent of the device's zone.
        calendar.set(2016, 12-1, 31, 0, 0, 0); //All times are offset from 12/31/2016 00:00:00 GMT
        calendar.set(Calendar.MILLISECOND, 0);

        // BigInteger holds the full unsigned 32-bit value. Dividing by ten and truncating turns
        // tenths into whole seconds, so 12345 gives 1234.
        double roundedStartTimeSeconds = startTime.doubleValue() / 10.0;
        // SECOND may be far above 59 because GregorianCalendar is lenient by default; the excess
        // carries into minutes, hours and days when getTime runs.
        calendar.set(Calendar.SECOND, (int) roundedStartTimeSeconds);

        estimatedNumMessages = estimateMessageCount(bleDuration);
        sessionDate = calendar.getTime();
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    /**
     * A session is valid only with a positive start time, positive top speed and duration, and a
     * distance above 10.
     */
    public boolean isValidSession() {
        return hasValidStartTime() &&
                topSpeed > 0 &&
                totalDistance > 10 &&
                bleDuration > 0;
    }

    public Date getSessionDate () {
        return sessionDate;
    }

    /**
     * The raw 32 bytes go out as Base64 with no line breaks. startTime is sent as the raw count of
     * tenths, not as the derived date.
     */
    public WritableMap toJsObject() {
        WritableMap snapshot = Arguments.createMap();
        snapshot.putInt("sessionNumber", this.sessionNumber);
        snapshot.putInt("estimatedNumMessages", this.estimatedNumMessages);
        String encodedSnapshot = Base64.encodeToString(this.snapshotBuffer, Base64.NO_WRAP);
        snapshot.putString("snapshotBuffer", encodedSnapshot);
        snapshot.putInt("distance", this.totalDistance);
        snapshot.putInt("sprintDistance", this.totalSprintDistance);
        snapshot.putInt("topSpeed", this.topSpeed);
        snapshot.putInt("powerPlays", this.powerPlays);
        snapshot.putInt("bleDuration", this.bleDuration);
        snapshot.putDouble("startTime", this.startTime.doubleValue());

        return snapshot;
    }

    /**
     * The arguments are reversed, so sorting puts later session dates first.
     */
    public int compareTo(PlayrSnapshot snapshot) {
        return snapshot.sessionDate.compareTo(this.sessionDate);
    }

    @Override
    public String toString() {
        String output = "Snapshot { Session Number: " + sessionNumber
                + " | Date: " + getSessionDate().toString()
                + " | Valid: " + isValidSession()
                + " }";
        return output;
    }

    /**
     * Example: a duration of 90000 gives 9000, then 6000 intervals, then 60 after rounding by
     * hundreds, so 60 × 105 = 6300 messages. Results are always multiples of 105, and durations
     * under 10 give 0.
     */
    private int estimateMessageCount(int duration) {
        int numExpectedMessages = 0;
        int shiftDuration = (int)(duration * 0.1);
        if (shiftDuration > 0) { //Make sure we have a valid integer before working with math
            int pointsPerMessage = 100;
            int pointsPerMratio = 105;

            // Adding 0.5 before the int cast rounds non-negative values to the nearest whole
            // number.
            int shiftDurationIntervals = (int)((shiftDuration/1.5) + 0.5);
            int totalPoints = (int) (shiftDurationIntervals / (double)pointsPerMessage + 0.5);

            numExpectedMessages = totalPoints * pointsPerMratio;
        }
        return numExpectedMessages;
    }

    /**
     * The value is built from unsigned bytes, so only a start time of zero fails.
     */
    private boolean hasValidStartTime() {
        return startTime.doubleValue() > 0;
    }

}
