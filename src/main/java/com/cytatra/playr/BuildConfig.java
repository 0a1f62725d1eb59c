package com.cytatra.playr;

/**
 * The build constants that the Android Gradle plugin would generate for a release build.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
