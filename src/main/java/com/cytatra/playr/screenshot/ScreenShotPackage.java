/*
 * Registers the screenshot feature with React Native: each application context gets one new
 * ScreenShotModule, and no view managers are exposed.
 */
package com.cytatra.playr.screenshot;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScreenShotPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module per context, so each owns its own observer and handler thread.
        return Arrays.asList(new NativeModule[]{
                new ScreenShotModule(reactContext)
        });
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext ctx) {
        return Collections.emptyList();
    }
}
