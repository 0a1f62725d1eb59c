// Stand-in for Google Maps (Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator: the world is 256 dp wide at zoom 0 and doubles at each zoom level. The camera's
 * target is at the centre of the map view and its bearing points up.
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final float mDensity;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mDensity = density;
    }

    public LatLng fromScreenLocation(Point point) {
        // The camera has no tilt here, unlike Google Maps, where tilt also shapes the projection.
        double worldSize = 256 * Math.pow(2, mCamera.zoom);
        // Screen offset from the centre, in dp, turned by the bearing into world axes (x east, y south).
        double dx = (point.x - mWidth / 2.0) / mDensity;
        double dy = (point.y - mHeight / 2.0) / mDensity;
        double bearing = Math.toRadians(mCamera.bearing);
        double worldDx = dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double worldDy = dx * Math.sin(bearing) + dy * Math.cos(bearing);

        double latitude = Math.toRadians(mCamera.target.latitude);
        double x = (mCamera.target.longitude + 180) / 360 * worldSize + worldDx;
        double y = (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize + worldDy;

        // Points past the world's edge give longitudes beyond ±180, which this stub's LatLng keeps
        // as they are.
        double longitude = x / worldSize * 360 - 180;
        double resultLatitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(resultLatitude, longitude);
    }
}
