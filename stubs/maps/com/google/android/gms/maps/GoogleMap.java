// Stand-in for Google Maps (Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera over a map view: its target, zoom (kept within the zoom preferences) and bearing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
    private float mMinZoom = 2;
    private float mMaxZoom = 21;

    GoogleMap(View view) {
        mView = view;
    }

    /** The stand-in draws no tiles, so the map type changes nothing. */
    public void setMapType(int mapType) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.position;
        mCameraPosition = new CameraPosition(position.target, clampZoom(position.zoom), position.bearing);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        // The polyline is only kept in the list, unlike Google Maps, which draws it with its width
        // and colour; the plain surface draws nothing for it.
        mView.invalidate();
        return polyline;
    }

    public void setMinZoomPreference(float minZoom) {
        mMinZoom = minZoom;
        moveCamera(new CameraUpdate(mCameraPosition));
    }

    public void setMaxZoomPreference(float maxZoom) {
        mMaxZoom = maxZoom;
        moveCamera(new CameraUpdate(mCameraPosition));
    }

    private float clampZoom(float zoom) {
        return Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
    }
}
