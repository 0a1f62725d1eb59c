/*
 * Registers PlayrGlow as the React Native component PlayrGlow, creating a new instance for each
 * mount. It declares no props, so only the base view props handled by SimpleViewManager reach it.
 */
package com.cytatra.playr.playrglow;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class PlayrGlowManager extends SimpleViewManager<PlayrGlow> {
    private static final String REACT_CLASS = "PlayrGlow";

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    public PlayrGlow createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PlayrGlow(reactContext);
    }
}
