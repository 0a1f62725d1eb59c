package com.cytatra.playr.playr_canvas;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Exposes PlayrArrowCanvasView to JS as "PlayrArrowCanvas".
 */
public class PlayrArrowCanvasManager extends SimpleViewManager<PlayrArrowCanvasView>{

    private static final String REACT_CLASS = "PlayrArrowCanvas";
    /**
     * Set by createViewInstance. Both setters write to this instance, not to the view argument
     * they receive.
     */
    private PlayrArrowCanvasView mPlayrCanvasView;

    @Override
    public PlayrArrowCanvasView createViewInstance(ThemedReactContext reactContext) {
        mPlayrCanvasView = new PlayrArrowCanvasView(reactContext);
        return mPlayrCanvasView;
    }

    @ReactProp(name = "topSpeedData")
    public void setTopSpeedData(PlayrArrowCanvasView playrArrowCanvasView,
                                ReadableMap topSpeedMap) {
        // Both keys are required. The array holds the path points, and topSpeed selects the
        // colour.
        if (!topSpeedMap.toHashMap().isEmpty() && topSpeedMap.hasKey("topSpeedBuildUpData") && topSpeedMap.hasKey("topSpeed")) {
            mPlayrCanvasView.setTopSpeedData(topSpeedMap.getArray("topSpeedBuildUpData"), topSpeedMap.getDouble("topSpeed"));
        }
    }

    @ReactProp(name = "powerPlaysData")
    public void setPowerPlaysData(PlayrArrowCanvasView playrArrowCanvasView,
                                  ReadableMap powerPlaysMap) {
        // The pitch map must contain width and length, because drawPowerPlays scales every point
        // by them.
        if (!powerPlaysMap.toHashMap().isEmpty() && powerPlaysMap.hasKey("powerPlaysData") && powerPlaysMap.hasKey("pitch")) {
            mPlayrCanvasView.setPowerPlaysData(powerPlaysMap.getArray("powerPlaysData"), powerPlaysMap.getMap("pitch"));
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
