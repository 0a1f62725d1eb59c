/*
 * Registers a plain Android View as the PlayrNative component. The exampleProp prop is accepted
 * and dropped, so the view shows only what base props such as style give it.
 */
package com.cytatra.playr.playrnative;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PlayrNativeManager extends SimpleViewManager<View> {
  public static final String REACT_CLASS = "PlayrNative";

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  public View createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new View(reactContext);
  }

  @ReactProp(name = "exampleProp")
  public void setExampleProp(View view, @Nullable String exampleProp) {
  }
}
