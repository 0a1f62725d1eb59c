/*
 * Configures a ReactNativeHost whose packages, entry module and developer-support setting match
 * the inline host in MainApplication, and adds the TurboModule delegate builder and a JSI module
 * package. When React asks for JSI modules it gets one spec, of type UIManager. Its provider fills
 * a fresh Fabric ComponentFactory with the core components, then the app's components. It then
 * wraps the view managers that the instance manager already created for this context.
 */
package com.cytatra.playr.newarchitecture;

import android.app.Application;

import androidx.annotation.NonNull;

import com.cytatra.playr.BuildConfig;
import com.cytatra.playr.MainApplication;
import com.cytatra.playr.newarchitecture.components.MainComponentsRegistry;
import com.cytatra.playr.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.Collections;
import java.util.List;

/**
 * The React Native host of the new architecture: the same packages as the main host, TurboModules
 * through MainApplicationTurboModuleManagerDelegate, and Fabric's UI manager with the app's
 * components registered by MainComponentsRegistry.
 */
public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    return BuildConfig.DEBUG;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // Shares MainApplication.createPackages, so both hosts register packages of the same classes
    // in the same order.
    return MainApplication.createPackages();
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @NonNull
  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    // Each call builds a new single-element list; jsContext is not used here, only the application
    // context captured by the provider.
    return (reactApplicationContext, jsContext) -> Collections.<JSIModuleSpec>singletonList(new JSIModuleSpec() {
      @Override
      public JSIModuleType getJSIModuleType() {
        return JSIModuleType.UIManager;
      }

      @Override
      public JSIModuleProvider<UIManager> getJSIModuleProvider() {
        // A new factory is built every time the provider is requested, so registrations never
        // carry over between providers.
        final ComponentFactory componentFactory = new ComponentFactory();
        // Core components are registered first, then the app's own components from
        // MainComponentsRegistry, into the same factory.
        CoreComponentsRegistry.register(componentFactory);
        MainComponentsRegistry.register(componentFactory);
        // getOrCreateViewManagers reuses the managers the instance manager holds for this context,
        // so Fabric and the packages see the same manager objects.
        ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
          getReactInstanceManager().getOrCreateViewManagers(reactApplicationContext));
        return new FabricJSIModuleProvider(reactApplicationContext, componentFactory,
          ReactNativeConfig.DEFAULT_CONFIG, viewManagerRegistry);
      }
    });
  }
}
