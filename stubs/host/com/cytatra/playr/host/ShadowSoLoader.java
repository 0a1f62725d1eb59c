// Stand-in for SoLoader (it loads Android native libraries, which the JVM cannot): a Robolectric shadow.
package com.cytatra.playr.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * init has no native library directory to read here, so it does nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }
}
