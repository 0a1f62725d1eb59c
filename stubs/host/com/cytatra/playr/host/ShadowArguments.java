// Stand-in for React Native's native maps (libreactnativejni, which the JVM cannot load): a Robolectric shadow.
package com.cytatra.playr.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Arguments.createMap and createArray give React Native's own Java-only map and array.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    /**
     * The library's Arguments returns a WritableNativeMap and a WritableNativeArray instead.
     */
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
