/*
 * Registers the pitch positioner with React Native. It returns one PitchPositionerModule for the
 * imperative calls and one PitchPositionerManager for the view, and creates each of them anew on
 * every call.
 */
package com.cytatra.playr.pitch_positioner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class PitchPositionerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new PitchPositionerModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new PitchPositionerManager()
        );
    }
}
