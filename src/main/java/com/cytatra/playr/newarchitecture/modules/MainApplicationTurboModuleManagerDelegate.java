/*
 * Supplies the app's TurboModule delegate to React Native. The nested Builder's build returns this
 * subclass, whose initHybrid and canCreateTurboModule are native methods.
 * maybeLoadOtherSoLibraries loads the app's module library, guarded by a static flag.
 */
package com.cytatra.playr.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

    /**
     * Static and volatile, so every delegate in the process sees the flag once one of them has
     * loaded the library.
     */
    private static volatile boolean sIsSoLibraryLoaded;

    protected MainApplicationTurboModuleManagerDelegate(ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
        super(reactApplicationContext, packages);
    }

    @Override
    protected native HybridData initHybrid();

    native boolean canCreateTurboModule(String moduleName);

    /**
     * Overriding build is what makes the builder produce this subclass instead of the base
     * delegate.
     */
    public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
        @Override
        protected MainApplicationTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages) {
            return new MainApplicationTurboModuleManagerDelegate(context, packages);
        }
    }
    
    @Override
    protected synchronized void maybeLoadOtherSoLibraries() {
        // Load the app's native module library only once.
        if (!sIsSoLibraryLoaded) {
            SoLoader.loadLibrary("playr_appmodules");
            sIsSoLibraryLoaded = true;
        }
    }
}
