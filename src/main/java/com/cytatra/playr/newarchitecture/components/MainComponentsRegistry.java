/*
 * Hands React Native's ComponentFactory to native code: the fabricjni library loads with the
 * class, then register builds an instance whose constructor passes the factory to native
 * initHybrid.
 */
package com.cytatra.playr.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

@DoNotStrip
public class MainComponentsRegistry {

  static {
    SoLoader.loadLibrary("fabricjni");
  }

  /**
   * Handle to the native peer returned by initHybrid, kept for this object's lifetime.
   */
  @DoNotStrip private final HybridData mHybridData;

  @DoNotStrip private native HybridData initHybrid(ComponentFactory componentFactory);

  @DoNotStrip
  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  @DoNotStrip
  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
