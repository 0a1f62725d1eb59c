/*
 * Exposes PlayrArrowCanvasView to React Native as PlayrArrowCanvas and routes two map props into
 * it. Each setter passes data on only when the map is non-null, non-empty and carries both of its
 * required keys. Otherwise the view keeps whatever it last received.
 */
package com.cytatra.playr.playr_canvas;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PlayrArrowCanvasManager extends SimpleViewManager<PlayrArrowCanvasView>{

    private static final String REACT_CLASS = "PlayrArrowCanvas";

    @Override
    public PlayrArrowCanvasView createViewInstance(ThemedReactContext reactContext) {
        return new PlayrArrowCanvasView(reactContext);
    }

    @ReactProp(name = "topSpeedData")
    public void setTopSpeedData(PlayrArrowCanvasView playrArrowCanvasView,
                                ReadableMap topSpeedMap) {
        // Both keys are required. The array holds the path points, and topSpeed selects the
        // colour. A removed map leaves the current data in place.
        if (topSpeedMap != null && !topSpeedMap.toHashMap().isEmpty() && topSpeedMap.hasKey("topSpeedBuildUpData") && topSpeedMap.hasKey("topSpeed")) {
            // topSpeed is read with getDouble, so it must arrive as a number and not as a string.
            playrArrowCanvasView.setTopSpeedData(topSpeedMap.getArray("topSpeedBuildUpData"), topSpeedMap.getDouble("topSpeed"));
        }
    }

    /**
     * The pitch map is stored together with the array. Its width and length entries are read
     * later, during drawing, to scale pitch coordinates onto the canvas.
     */
    @ReactProp(name = "powerPlaysData")
    public void setPowerPlaysData(PlayrArrowCanvasView playrArrowCanvasView,
                                  ReadableMap powerPlaysMap) {
        if (powerPlaysMap != null && !powerPlaysMap.toHashMap().isEmpty() && powerPlaysMap.hasKey("powerPlaysData") && powerPlaysMap.hasKey("pitch")) {
            playrArrowCanvasView.setPowerPlaysData(powerPlaysMap.getArray("powerPlaysData"), powerPlaysMap.getMap("pitch"));
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
