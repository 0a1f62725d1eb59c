/*
 * Exposes the PitchPositioner view to React Native under the name PitchPositionerAndroid. The
 * framework calls createViewInstance for each mounted element and then calls the @ReactProp
 * setters whenever the matching JavaScript prop changes. Each setter passes its value to the view
 * unchanged, except pitchDetails, which is first converted into a PitchInfo.
 */
package com.cytatra.playr.pitch_positioner;

import com.cytatra.playr.pitch_positioner.models.PitchInfo;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PitchPositionerManager extends SimpleViewManager<PitchPositioner> {

    public static final String REACT_CLASS = "PitchPositionerAndroid";

    @Override
    public PitchPositioner createViewInstance(ThemedReactContext reactContext) {
        return new PitchPositioner(reactContext);
    }

    /**
     * The map is converted with PitchInfo.parseFromReadableMap, so its numeric fields may arrive
     * either as numbers or as numeric strings.
     */
    @ReactProp(name = "pitchDetails")
    public void setPitchDetails(PitchPositioner view, ReadableMap pitchDetails) {
        // A removed or empty map leaves the current pitch in place. parseFromReadableMap returns
        // null when required keys are absent, and that null is passed straight on.
        if (pitchDetails != null && !pitchDetails.toHashMap().isEmpty()) {

            PitchInfo info = PitchInfo.parseFromReadableMap(pitchDetails);
            view.setPitchInfo(info);
        }
    }

    @ReactProp(name = "sessionSplitName")
    public void setSessionSplitName(PitchPositioner view, String splitName) {
        view.setSessionSplitName(splitName);
    }

    @ReactProp(name = "arrowDescriptionTitle")
    public void setArrowDescriptionTitle(PitchPositioner view, String title) {
        view.setArrowDescriptionTitle(title);
    }

    /**
     * A primitive boolean React prop receives false when the prop is removed on the JavaScript
     * side.
     */
    @ReactProp(name = "showDirectionArrow")
    public void setShowDirectionArrow(PitchPositioner view, boolean isVisible) {
        view.setShowDirectionArrow(isVisible);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
