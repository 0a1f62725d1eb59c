/*
 * Registers the BLE bridge with React Native. Each call to createNativeModules builds one
 * PlayrBleApi bound to the given context, and no view managers are exposed.
 */
package com.cytatra.playr_ble;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlayrBlePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a caller cannot add modules to it.
        List<NativeModule> modules = Arrays.asList(new NativeModule[]{new PlayrBleApi(reactContext)});

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
