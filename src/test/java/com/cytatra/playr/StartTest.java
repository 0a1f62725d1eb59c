/*
 * Checks the startup wiring. The Robolectric application must be MainApplication, and its packages
 * must yield each named native module and view manager. The pitch positioner layout must also
 * inflate with its map fragment and pitch view in place.
 */
package com.cytatra.playr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cytatra.playr.host.ReactHost;
import com.cytatra.playr.pitch_positioner.map_interceptor.InterceptSupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainApplicationPackagesGiveEveryModuleAndViewManager() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ReactHost host = new ReactHost();
        // Names are the ones the modules register; a package dropped from createPackages makes the
        // matching lookup null and fails here with that name.
        for (String module : new String[]{"PlayrBleApi", "PitchPositionerAndroid", "PlayrNative", "ScreenShotModule"}) {
            assertNotNull(module, host.module(module));
        }
        // PitchPositionerAndroid and PlayrNative appear in both lists, as module and as view
        // manager.
        for (String manager : new String[]{"PitchPositionerAndroid", "PlayrArrowCanvas", "PlayrArcMeter",
                "PlayrArcGlow", "PlayrGlow", "PlayrNative"}) {
            assertNotNull(manager, host.viewManager(manager));
        }
    }

    @Test
    public void pitchPositionerLayoutInflatesWithItsMapFragment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View layout = View.inflate(activity, R.layout.fragment_pitch_positioner, null);
        activity.setContentView(layout);
        // Lets pending work run before the lookup, so the map fragment declared in the layout is
        // attached when it is searched for.
        ReactHost.idle(50);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.pitchPositionerMap) instanceof InterceptSupportMapFragment);
        assertNotNull(layout.findViewById(R.id.pitchView));
    }
}
