/*
 * Registers PlayrArcGlow with React Native under the name PlayrArcGlow and maps each prop to a
 * setter on the view. The two color props use the Color custom type, so JS color values arrive as
 * ints; their defaults of white and gray match the view's own. The percentage prop goes through
 * the animated setter.
 */
package com.cytatra.playr.playrglow;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PlayrArcGlowManager extends SimpleViewManager<PlayrArcGlow> {
    private static final String REACT_CLASS = "PlayrArcGlow";

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    public PlayrArcGlow createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PlayrArcGlow(reactContext);
    }

    @ReactProp(name = "activeColor", customType = "Color", defaultInt = Color.WHITE)
    public void setActiveColor(PlayrArcGlow view, int activeColor) {
        view.setActiveColor(activeColor);
    }

    @ReactProp(name = "inactiveColor", customType = "Color", defaultInt = Color.GRAY)
    public void setInactiveColor(PlayrArcGlow view, int inactiveColor) {
        view.setInactiveColor(inactiveColor);
    }

    @ReactProp(name = "lineWidth", defaultFloat = 10.0f)
    public void setLineWidth(PlayrArcGlow view, float lineWidth) {
        view.setLineWidth(lineWidth);
    }

    @ReactProp(name = "percentage", defaultFloat = 0.0f)
    public void setPercentage(PlayrArcGlow view, float percentage) {
        // Each change animates after a 500 ms delay, over 750 ms, starting from the value
        // currently shown.
        view.setPercentageWithAnimation(percentage);
    }

    @ReactProp(name = "blur", defaultFloat = 0.0f)
    public void setBlur(PlayrArcGlow view, float blur) {
        // Blur only enlarges the ring's inset, so a larger value draws a smaller ring.
        view.setBlur(blur);
    }
}
