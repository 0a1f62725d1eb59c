/*
 * Bridges image changes on the device to JavaScript as an onScreenShotTaken event. The constructor
 * starts a dedicated HandlerThread and builds a ScreenShotObserver on its looper, whose listener
 * calls onScreenShotTaken and ignores the data passed to it. JavaScript calls startListen to
 * register the observer on the external images collection, and stopListen to remove it. Host
 * lifecycle callbacks toggle mIsInForeground, which decides whether a report is emitted or
 * dropped. onCatalystInstanceDestroy unregisters the observer and then stops the thread, so no
 * callbacks arrive after teardown.
 */
package com.cytatra.playr.screenshot;

import android.Manifest;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cytatra.playr.utility.PermissionUtility;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ScreenShotModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static final String REACT_CLASS = "ScreenShotModule";
    /**
     * JavaScript subscribes by this exact name, so renaming it silently stops delivery.
     */
    private static final String SCREEN_SHOT_TAKEN_EVENT = "onScreenShotTaken";
    /**
     * Starts true so reports are emitted before the first resume callback arrives; written by
     * lifecycle callbacks and read on the handler thread.
     */
    private boolean mIsInForeground = true;

    private final ContentObserver mContentObserver;
    private final ContentResolver mContentResolver;
    private final HandlerThread mHandlerThread;

    public ScreenShotModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        // Gives the observer its own looper thread, so media-store callbacks do not run on the
        // main thread. It ends with the module.
        mHandlerThread = new HandlerThread(REACT_CLASS);
        mHandlerThread.start();
        Handler handler = new Handler(mHandlerThread.getLooper());

        mContentResolver = reactContext.getContentResolver();
        // The screenshot details are discarded: JavaScript only learns that an event happened,
        // never which file.
        IScreenShotListener listener = d -> onScreenShotTaken();
        mContentObserver = new ScreenShotObserver(reactContext, handler, mContentResolver, listener);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void startListen() {
        Log.d(REACT_CLASS, "Started listening for screenshots...");
        // The permission request does not block, so registration below goes ahead whether or not
        // it is granted.
        this.checkReadStoragePermission();
        if (mContentResolver != null) {
            // Unregistering first makes repeated startListen calls leave exactly one registration
            // instead of stacking duplicates.
            stopListen();
            // notifyForDescendants is true, so changes to individual image rows under the
            // collection URI also reach the observer.
            mContentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    mContentObserver);
        }
    }

    @ReactMethod
    public void stopListen() {
        Log.d(REACT_CLASS, "Stopped listening for screenshots");
        if (mContentResolver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
    }

    /**
     * Runs on the handler thread; while the host is paused or destroyed the report is dropped, not
     * queued for later.
     */
    public void onScreenShotTaken() {
        Log.d(REACT_CLASS, "Screenshot taken");
        if (mIsInForeground) {
            WritableMap params = Arguments.createMap();
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(SCREEN_SHOT_TAKEN_EVENT, params);
        }
    }

    /**
     * Only asks when an activity is attached; with no activity the check passes silently and
     * nothing is requested.
     */
    private void checkReadStoragePermission() {
        boolean hasPermission = PermissionUtility.checkReadStoragePermission(this.getReactApplicationContext());
        // If we don't have permission, request it
        if (!hasPermission && this.getCurrentActivity() != null) {
            ActivityCompat.requestPermissions(
                    this.getCurrentActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1234);
        }
    }

    @Override
    public void onHostResume() {
        mIsInForeground = true;
    }

    @Override
    public void onHostPause() {
        mIsInForeground = false;
    }

    @Override
    public void onHostDestroy() {
        // Destroy is handled like pause: events stop, but the observer stays registered until
        // stopListen is called or the module is destroyed.
        mIsInForeground = false;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // The context is going away: nothing may keep observing for it.
        stopListen();
        // quitSafely runs after unregistering, letting already queued callbacks finish while no
        // new ones can be posted.
        mHandlerThread.quitSafely();
    }

    /**
     * Callback the observer uses to report a detected screenshot with its details.
     */
    public interface IScreenShotListener {
        void onScreenShotTaken(ScreenShotData screenShotData);
    }
}
