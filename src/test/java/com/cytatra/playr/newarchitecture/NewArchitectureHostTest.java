/*
 * Runs with this BuildConfig, where the new-architecture flag is false. It checks that
 * MainApplication hands out its inline host and that onCreate left TurboModules off. It then
 * builds a MainApplicationReactNativeHost by hand and checks that it loads packages of the same
 * classes in the same order, and that it returns the app's TurboModule delegate builder.
 */
package com.cytatra.playr.newarchitecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytatra.playr.MainApplication;
import com.cytatra.playr.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewArchitectureHostTest {

    /**
     * The methods are protected, so they are looked up on ReactNativeHost and opened by
     * reflection; invoke still dispatches to the host's own override.
     */
    private static Object callProtected(ReactNativeHost host, String method) throws Exception {
        Method m = ReactNativeHost.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(host);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void flagOffGivesTheMainHostAndTheNewHostMatchesIt() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactNativeHost main = application.getReactNativeHost();
        assertFalse(main instanceof MainApplicationReactNativeHost);
        // Robolectric runs the application's onCreate, which copied the false flag here.
        assertFalse(ReactFeatureFlags.useTurboModules);

        MainApplicationReactNativeHost newHost = new MainApplicationReactNativeHost(application);
        List<ReactPackage> mainPackages = (List<ReactPackage>) callProtected(main, "getPackages");
        List<ReactPackage> newPackages = (List<ReactPackage>) callProtected(newHost, "getPackages");
        assertEquals(mainPackages.size(), newPackages.size());
        for (int i = 0; i < mainPackages.size(); i++) {
            // Classes are compared instead of instances because createPackages builds new objects
            // on every call.
            assertEquals(mainPackages.get(i).getClass(), newPackages.get(i).getClass());
        }
        assertTrue(callProtected(newHost, "getReactPackageTurboModuleManagerDelegateBuilder")
                instanceof MainApplicationTurboModuleManagerDelegate.Builder);
    }
}
