package com.cytatra.playr;

import android.app.Application;

import com.cytatra.playr.pitch_positioner.PitchPositionerPackage;
import com.cytatra.playr.playrnative.PlayrNativePackage;
import com.cytatra.playr.screenshot.ScreenShotPackage;
import com.cytatra.playr_ble.PlayrBlePackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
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
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
  }
}
