// Stand-in for React Native's bridge and the JavaScript that calls this app (its native bridge and
// JS engine cannot run on the JVM). Everything it drives is the app's own code, as MainApplication's
// packages create it.
package com.cytatra.playr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.cytatra.playr.MainApplication;
import com.cytatra.playr_ble.ble.PlayrBleManager;
import com.cytatra.playr_ble.ble.PlayrBleScanner;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Builds the ReactApplicationContext as the bridge would: the native modules of MainApplication's
 * packages, a UIManagerModule whose UI blocks run against the views created through the packages'
 * view managers, an event emitter that records every event, and a current activity.
 */
public class ReactHost {
    public final MainApplication application;
    public final Activity activity;
    public final ReactApplicationContext context;
    /** Every event emitted to JavaScript: its name and data. */
    public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private final NativeViewHierarchyManager mViews;
    private final ThemedReactContext mThemedContext;
    private final FrameLayout mRoot;
    private int mNextTag = 2;

    @SuppressWarnings("unchecked")
    public ReactHost() throws Exception {
        // A new app process starts without the Bluetooth singletons of the one before.
        for (Class<?> singleton : new Class<?>[]{PlayrBleManager.class, PlayrBleScanner.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        application = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(application);
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> catalyst(method, args)));

        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(application.getReactNativeHost())) {
            // React Native's own core modules and views need its native runtime; this host plays them.
            if (reactPackage instanceof MainReactPackage) {
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                mModules.put(module.getName(), module);
            }
            mViewManagers.addAll(reactPackage.createViewManagers(context));
        }
        ReactChoreographer.initialize();
        mViews = new NativeViewHierarchyManager(new ViewManagerRegistry(mViewManagers));
        UIManagerModule uiManager = new UIManagerModule(context, new ArrayList<>(), new UIImplementationProvider(), -1) {
            @Override
            public void addUIBlock(UIBlock block) {
                // Blocks run on the UI thread after the current batch.
                new Handler(Looper.getMainLooper()).post(() -> block.execute(mViews));
            }
        };
        // Their frame loops drive Yoga layout and touch events, which this host does not run.
        context.removeLifecycleEventListener(uiManager);
        context.removeLifecycleEventListener((LifecycleEventListener) uiManager.getEventDispatcher());
        mModules.put("UIManager", uiManager);

        mRoot = new FrameLayout(activity);
        activity.setContentView(mRoot);
        mThemedContext = new ThemedReactContext(context, activity);
        context.onHostResume(activity);
    }

    private Object catalyst(Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                // Each call builds a new queue configuration with its own threads, where a real
                // CatalystInstance keeps one for its whole life; an exception on these queues is
                // rethrown rather than passed to a handler.
                return ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), e -> {
                    throw new RuntimeException(e);
                });
            case "getJSModule":
                // Every call on any JavaScript module is recorded as an event, with its first two
                // arguments taken as name and data, instead of being sent to JavaScript; this
                // matches the device event emitter's emit(name, data).
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{(Class<?>) args[0]},
                        (proxy, emit, emitArgs) -> events.add(new AbstractMap.SimpleEntry<>((String) emitArgs[0], emitArgs[1])));
            case "getNativeModule":
                return args[0] instanceof String ? mModules.get(args[0]) : module((Class<?>) args[0]);
            case "hasNativeModule":
                return module((Class<?>) args[0]) != null;
            case "getNativeModules":
                return mModules.values();
            default:
                // Every other CatalystInstance method does nothing and returns false or null,
                // where the real instance acts on it.
                return method.getReturnType() == boolean.class ? false : null;
        }
    }

    private NativeModule module(Class<?> moduleClass) {
        for (NativeModule module : mModules.values()) {
            if (moduleClass.isInstance(module)) {
                return module;
            }
        }
        return null;
    }

    public NativeModule module(String name) {
        return mModules.get(name);
    }

    /** The constants JavaScript reads from a module. */
    public Map<String, Object> constants(String moduleName) {
        return ((BaseJavaModule) mModules.get(moduleName)).getConstants();
    }

    public ViewManager viewManager(String name) {
        for (ViewManager manager : mViewManagers) {
            if (manager.getName().equals(name)) {
                return manager;
            }
        }
        return null;
    }

    /**
     * Calls a module's @ReactMethod by name, as JavaScript does: numbers may come as doubles.
     */
    public void call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = mModules.get(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] converted = Arrays.copyOf(args, args.length);
                for (int i = 0; i < args.length; i++) {
                    if (types[i] == int.class && args[i] instanceof Number) {
                        converted[i] = ((Number) args[i]).intValue();
                    } else if (types[i] == double.class && args[i] instanceof Number) {
                        converted[i] = ((Number) args[i]).doubleValue();
                    }
                }
                // The method runs on the caller's thread, whereas the bridge invokes @ReactMethods
                // on its native modules queue. Only int and double parameters are converted, so
                // every other argument must already have the type the method declares.
                method.invoke(module, converted);
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /**
     * Calls a module's @ReactMethod whose last argument is a promise, and hands that promise back.
     */
    public HostPromise promise(String moduleName, String methodName, Object... args) throws Exception {
        HostPromise promise = new HostPromise();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        call(moduleName, methodName, withPromise);
        return promise;
    }

    /**
     * Creates a view by its manager's name with props, gives it a React tag and puts it in the
     * activity's window at the given size, so that it is measured and laid out.
     */
    public int createView(String managerName, int width, int height, JavaOnlyMap props) {
        int tag = mNextTag++;
        mViews.createView(mThemedContext, tag, managerName, new ReactStylesDiffMap(props));
        mRoot.addView(mViews.resolveView(tag), new FrameLayout.LayoutParams(width, height));
        idle(100);
        return tag;
    }

    public void updateView(int tag, JavaOnlyMap props) {
        mViews.updateProperties(tag, new ReactStylesDiffMap(props));
        idle(100);
    }

    public View view(int tag) {
        return mViews.resolveView(tag);
    }

    /**
     * Runs the main looper in step with the clock for about ms milliseconds.
     */
    public static void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    static void idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
