/*
 * Drives three calls through ReactHost under Robolectric. It reads the PlayrNative VERSION
 * constant, awaits appendNativeMessage("hello") and creates a 300 by 200 PlayrArcMeter from props,
 * printing each result. Nothing is asserted; the printed lines are the output.
 */
package com.cytatra.playr;

import android.view.View;

import com.cytatra.playr.host.HostPromise;
import com.cytatra.playr.host.ReactHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: does what JavaScript would, through MainApplication's packages, and prints
 * what comes back. Run with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ReactHost host = new ReactHost();
        System.out.println("PlayrNative.VERSION: " + host.constants("PlayrNative").get("VERSION"));

        HostPromise message = host.promise("PlayrNative", "appendNativeMessage", "hello").await();
        System.out.println("PlayrNative.appendNativeMessage(\"hello\"): " + message.value());

        int tag = host.createView("PlayrArcMeter", 300, 200, JavaOnlyMap.of(
                "percentage", 75.0, "lineWidth", 12.0,
                "colors", JavaOnlyArray.of(0xFFFF0000, 0xFF00FF00)));
        // The measured size shows whether the created view was laid out at the requested 300 by
        // 200.
        View arcMeter = host.view(tag);
        System.out.println("PlayrArcMeter measured: " + arcMeter.getMeasuredWidth() + " x " + arcMeter.getMeasuredHeight());
    }
}
