/*
 * Holds the geographic placement, size, rotation and play direction of a pitch, built from a React
 * Native map by parseFromReadableMap. The parser checks for the required keys and reads each
 * numeric field whether it was sent as a number or as a numeric string. It fills in defaults for
 * the optional type id and the play direction.
 */
package com.cytatra.playr.pitch_positioner.models;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

public class PitchInfo {
    public double latitude;
    public double longitude;
    public double rotation;
    public double length;
    public double width;
    public boolean isDirectionPlayUp;

    /**
     * Only the position, rotation, size and direction are stored; the id, name and type id
     * arguments are accepted but not kept in any field.
     */
    public PitchInfo(int pitchId, String pitchName, int pitchTypeId,
                     double latitude, double longitude,
                     double rotation, double length, double width, boolean isDirectionPlayUp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.rotation = rotation;
        this.length = length;
        this.width = width;
        this.isDirectionPlayUp = isDirectionPlayUp;
    }

    /**
     * Returns null if any of pitchId, pitchName, latitude, longitude, rotation, length or width is
     * missing. A string that is not a valid number makes parseInt or parseDouble throw
     * NumberFormatException, which is not caught here. For example, a latitude of "51.5" becomes
     * 51.5, while "abc" throws.
     */
    public static PitchInfo parseFromReadableMap(ReadableMap map) {
        Log.d("Pitch Info", "Map: " + map);
        if (map.hasKey("pitchId") && map.hasKey("pitchName") && map.hasKey("latitude") && map.hasKey("longitude") &&
                map.hasKey("rotation") && map.hasKey("length") && map.hasKey("width")) {
            int pitchId = (map.getType("pitchId") == ReadableType.String) ? Integer.parseInt(map.getString("pitchId")) : map.getInt("pitchId");
            String pitchName = map.getString("pitchName");
            // The pitch type is optional, since it is not stored.
            int pitchTypeId = !map.hasKey("pitchTypeId") ? 0 : (map.getType("pitchTypeId") == ReadableType.String) ? Integer.parseInt(map.getString("pitchTypeId")) : map.getInt("pitchTypeId");
            double latitude = (map.getType("latitude") == ReadableType.String) ? Double.parseDouble(map.getString("latitude")) : map.getDouble("latitude");
            double longitude = (map.getType("longitude") == ReadableType.String) ? Double.parseDouble(map.getString("longitude")) : map.getDouble("longitude");
            double rotation = (map.getType("rotation") == ReadableType.String) ? Double.parseDouble(map.getString("rotation")) : map.getDouble("rotation");
            double length = (map.getType("length") == ReadableType.String) ? Double.parseDouble(map.getString("length")) : map.getDouble("length");
            double width = (map.getType("width") == ReadableType.String) ? Double.parseDouble(map.getString("width")) : map.getDouble("width");
            boolean isDirectionPlayUp = true;
            // If isDirectionPlayUp is present but cannot be read as an int, the stack trace is
            // printed and the value stays true.
            try {
                // Defaults to "up" when the key is absent
                isDirectionPlayUp = !map.hasKey("isDirectionPlayUp") || map.getInt("isDirectionPlayUp") == 1;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return new PitchInfo(pitchId, pitchName, pitchTypeId, latitude, longitude, rotation, length, width, isDirectionPlayUp);
        }

        return null;
    }
}
