package com.cytatra.playr;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * The name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    return "playr";
  }
}
