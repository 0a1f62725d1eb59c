// Stand-in for Google Maps (Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final List<Polyline> mMapPolylines;

    /** A route drawn on a map, which holds it in mapPolylines. */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mPoints = new ArrayList<>(options.points);
        mMapPolylines = mapPolylines;
    }

    public void remove() {
        // Only drops it from the map's list and asks for no redraw.
        mMapPolylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
