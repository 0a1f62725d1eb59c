package com.cytatra.playr.pitch_positioner;

import android.view.View;

import com.cytatra.playr.pitch_positioner.models.PitchInfo;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Registers the PitchPositioner view with React Native as "PitchPositionerAndroid".
 * PitchPositionerModule uses the same name for its imperative calls.
 */
public class PitchPositionerManager extends SimpleViewManager<PitchPositioner> {

    public static final String REACT_CLASS = "PitchPositionerAndroid";

    /**
     * Set by createViewInstance. The property setters below write to this instance, not to the
     * view argument they receive.
     */
    private PitchPositioner mPitchPositioner;

    @Override
    public PitchPositioner createViewInstance(ThemedReactContext reactContext) {
        mPitchPositioner = new PitchPositioner(reactContext);
        return mPitchPositioner;
    }

    @ReactProp(name = "pitchDetails")
    public void setPitchDetails(View view, ReadableMap pitchDetails) {
        // An empty map leaves the current pitch in place. parseFromReadableMap returns null when
        // required keys are absent, and that null is passed straight on.
        if (!pitchDetails.toHashMap().isEmpty()) {

            PitchInfo info = PitchInfo.parseFromReadableMap(pitchDetails);
            mPitchPositioner.setPitchInfo(info);
        }
    }

    @ReactProp(name = "sessionSplitName")
    public void setSessionSplitName(View view, String splitName) {
        // Props that arrive before any view has been created are dropped without error.
        if(this.mPitchPositioner != null) {
            this.mPitchPositioner.setSessionSplitName(splitName);
        }
    }

    @ReactProp(name = "arrowDescriptionTitle")
    public void setArrowDescriptionTitle(View view, String title) {
        if(this.mPitchPositioner != null) {
            this.mPitchPositioner.setArrowDescriptionTitle(title);
        }
    }

    @ReactProp(name = "showDirectionArrow")
    public void setShowDirectionArrow(View view, boolean isVisible) {
        if(this.mPitchPositioner != null) {
            this.mPitchPositioner.setShowDirectionArrow(isVisible);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
