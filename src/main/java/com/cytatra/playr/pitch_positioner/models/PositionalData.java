/*
 * Pairs a centre coordinate with a two-dimensional float array of positional values, both stored
 * as passed in.
 */
package com.cytatra.playr.pitch_positioner.models;

import com.google.android.gms.maps.model.LatLng;

public class PositionalData {
    public LatLng centre;
    public float[][] positional;

    public PositionalData(LatLng centre, float[][] positional) {
        this.centre = centre;
        this.positional = positional;
    }
}
