// Stand-in for Google Maps (Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

/**
 * The map's gesture and control switches. The stand-in has no gestures or controls to switch.
 */
public class UiSettings {
    public void setRotateGesturesEnabled(boolean enabled) { }

    public void setZoomGesturesEnabled(boolean enabled) { }

    public void setCompassEnabled(boolean enabled) { }

    public void setMyLocationButtonEnabled(boolean enabled) { }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setTiltGesturesEnabled(boolean enabled) { }
}
