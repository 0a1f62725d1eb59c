/*
 * Contributes only view managers, no native modules; MainApplication.createPackages adds it to the
 * package list, so these managers reach React Native under either host.
 */
package com.cytatra.playr;

import androidx.annotation.NonNull;

import com.cytatra.playr.playr_canvas.PlayrArrowCanvasManager;
import com.cytatra.playr.playrarcmeter.PlayrArcMeterManager;
import com.cytatra.playr.playrglow.PlayrArcGlowManager;
import com.cytatra.playr.playrglow.PlayrGlowManager;
import com.cytatra.playr.playrnative.PlayrNativeManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own drawn views; their packages register no view managers themselves.
 */
public class PlayrViewPackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // Empty, because the native modules of this app come from the other packages in
    // createPackages.
    return Collections.emptyList();
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    // Five new manager instances per call; a manager not listed here is not visible to JavaScript
    // through this package.
    return Arrays.<ViewManager>asList(
      new PlayrNativeManager(),
      new PlayrArcMeterManager(),
      new PlayrArcGlowManager(),
      new PlayrGlowManager(),
      new PlayrArrowCanvasManager()
    );
  }
}
