/*
 * Exposes PlayrArcMeter to React Native under the name PlayrArcMeter. It creates one view per
 * component instance and forwards each JS prop to the matching setter on the view. The defaults
 * declared here apply when JS resets a prop to null or removes it.
 */
package com.cytatra.playr.playrarcmeter;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PlayrArcMeterManager extends SimpleViewManager<PlayrArcMeter> {
    private static final String REACT_CLASS = "PlayrArcMeter";

    @NonNull
    @Override

    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected PlayrArcMeter createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PlayrArcMeter(reactContext);
    }

    @ReactProp(name = "startAngle", defaultInt = 150)
    public void setStartAngle(PlayrArcMeter view, int startAngle) {
        view.setStartAngle(startAngle);
    }

    @ReactProp(name = "sweepAngle", defaultInt = 240)
    public void setSweepAngle(PlayrArcMeter view, int sweepAngle) {
        view.setSweepAngle(sweepAngle);
    }

    @ReactProp(name = "percentage", defaultFloat = 0.0f)
    public void setPercentage(PlayrArcMeter view, float percentage) {
        // The percentage prop always animates, over one second from the value currently shown,
        // instead of jumping to it.
        view.setPercentageWithAnimation(percentage);
    }

    @ReactProp(name = "lineWidth", defaultFloat = 10.0f)
    public void setLineWidth(PlayrArcMeter view, float lineWidth) {
        // Changing the width also re-runs layout, since the arc's inset depends on it.
        view.setLineWidth(lineWidth);
    }

    @ReactProp(name = "colors")
    public void setColors(PlayrArcMeter view, ReadableArray colors) {
        view.setColors(colors);
    }

    @ReactProp(name = "locations")
    public void setLocations(PlayrArcMeter view, ReadableArray locations) {
        // A null stops array is dropped, so any locations set earlier stay in effect.
        if (locations != null) {
            view.setLocations(locations);
        }
    }

    /**
     * The prop arrives as a boxed Boolean; when the prop is reset, the declared default of false
     * applies.
     */
    @ReactProp(name = "useLargePoint", defaultBoolean = false)
    public void useLargePoint(PlayrArcMeter view, Boolean useLargePoint) {
        view.setUseLargePoint(useLargePoint);
    }
}
