/*
 * Map fragment that places a FrameLayout between the map's own view and the fragment's container,
 * so that touches can be screened before the map sees them. onCreateView nests the map view inside
 * this wrapper, yet getView still returns the inner map view. A listener set through
 * setNonConsumingTouchListener is asked about every event first.
 */
package com.cytatra.playr.pitch_positioner.map_interceptor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

public class InterceptSupportMapFragment extends MapFragment {
    public View mOriginalContentView;
    public TouchableWrapper mTouchView;

    private NonConsumingTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);

        return mTouchView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mOriginalContentView = null;
        mListener = null;

        if (mTouchView != null) {

            mTouchView.removeAllViews();

            mTouchView = null;
        }
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }

    public void setNonConsumingTouchListener(NonConsumingTouchListener listener) {
        mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        /**
         * If a listener is set and returns false, the event goes no further and false is reported
         * to the parent, so the map never receives it. If the listener returns true, or if no
         * listener is set, the event passes through normally.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            if (mListener != null) {
                boolean right = mListener.onTouch(event);
                if (right) {
                    return super.dispatchTouchEvent(event);
                }
                return false;
            } else {
                return super.dispatchTouchEvent(event);
            }
        }
    }

    public interface NonConsumingTouchListener {
        boolean onTouch(MotionEvent event);
    }

}
