// Stand-in for Google Maps (Google Play services, which no machine here has): only what the app calls.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A platform fragment whose view is a plain map surface. getMapAsync calls onMapReady, on the main
 * thread, once that view exists.
 */
public class MapFragment extends Fragment {
    private View mSurface;
    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A plain coloured View stands for the map, unlike Google Maps, which draws tiles and
        // controls and takes gestures.
        mSurface = new View(inflater.getContext());
        mSurface.setBackgroundColor(Color.rgb(40, 90, 40));
        mMap = new GoogleMap(mSurface);
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
        return mSurface;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null) {
            deliver(callback);
        } else {
            mPending.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap map = mMap;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
