/*
 * Provides the React Native host the app runs on. getReactNativeHost picks either the inline host
 * or a MainApplicationReactNativeHost, based on the new-architecture build flag. Both take their
 * packages from createPackages, so the same modules and view managers load either way. onCreate
 * sets the TurboModule flag from that same constant and then initializes SoLoader.
 */
package com.cytatra.playr;

import android.app.Application;

import com.cytatra.playr.pitch_positioner.PitchPositionerPackage;
import com.cytatra.playr.playrnative.PlayrNativePackage;
import com.cytatra.playr.newarchitecture.MainApplicationReactNativeHost;
import com.cytatra.playr.screenshot.ScreenShotPackage;
import com.cytatra.playr_ble.PlayrBlePackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Used while IS_NEW_ARCHITECTURE_ENABLED is false; developer support follows DEBUG, which is
   * false in this BuildConfig.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return createPackages();
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  /**
   * Built eagerly with the application even when the flag is off; it is only handed out when the
   * flag is on.
   */
  private final ReactNativeHost mNewArchitectureNativeHost = new MainApplicationReactNativeHost(this);

  /**
   * Every package of the app, for both hosts.
   */
  public static List<ReactPackage> createPackages() {
    // Returns new package instances on each call, in a fixed-size list; the new host's test
    // compares these classes in this order.
    return Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new PlayrBlePackage(),
      new PitchPositionerPackage(),
      new PlayrNativePackage(),
      new ScreenShotPackage(),
      new PlayrViewPackage()
    );
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED ? mNewArchitectureNativeHost : mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Kept in step with getReactNativeHost, so TurboModules are switched on only when the
    // new-architecture host is the one in use.
    ReactFeatureFlags.useTurboModules = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
    SoLoader.init(this, /* native exopackage */ false);
  }
}
