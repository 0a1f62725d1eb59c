// Stand-in for Google Maps (Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
