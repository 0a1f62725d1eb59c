/*
 * Native module, also named PitchPositionerAndroid, that lets JavaScript reach an existing
 * PitchPositioner through its react tag. Each view operation is wrapped in a UIBlock queued on
 * UIManagerModule, so it runs on the UI thread after pending view updates, and there resolveView
 * turns the tag into the view instance. getPitchDetails reads from the view, and setPositionalData
 * reads and parses a JSON file before it queues its block. reset and clearPositionalData only pass
 * the call on to the view. Of the view operations, only getPitchDetails reports a tag that
 * resolves to no view.
 */
package com.cytatra.playr.pitch_positioner;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

public class PitchPositionerModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "PitchPositionerAndroid";
    private ReactApplicationContext mReactContext;

    public PitchPositionerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    /**
     * The promise settles inside the UI block, so the caller waits until the view lookup has run.
     * A missing view rejects with VIEW_NOT_FOUND.
     */
    @ReactMethod
    public void getPitchDetails(final int reactTag, final Promise promise) {
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                PitchPositioner positioner = (PitchPositioner) nativeViewHierarchyManager.resolveView(reactTag);
                if (positioner != null) {
                    promise.resolve(positioner.getPitchDetails());
                } else {
                    promise.reject("VIEW_NOT_FOUND", "Could not find pitch view given react tag");
                }
            }
        });
    }

    /**
     * The promise resolves as soon as the file is parsed and does not wait for the queued UI
     * block, so a result of true does not mean the view has received the data. A path that does
     * not exist also resolves true and leaves the view untouched.
     */
    @ReactMethod
    public void setPositionalData(final int reactTag, String filePath, final Promise promise) {
        File file = new File(filePath);

        if (file.exists()) {
            StringBuilder json = new StringBuilder();
            try {
                // readLine strips line endings and the lines are joined with no separator, so the
                // whole file becomes one string before it is parsed.
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    json.append(line);
                }
                br.close();

                try {
                    // The parsed object is final so that the anonymous UIBlock can capture it and
                    // hand it to the view when the block runs.
                    final JSONObject obj = new JSONObject(json.toString());

                    mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
                        @Override
                        public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                            PitchPositioner positioner = (PitchPositioner) nativeViewHierarchyManager.resolveView(reactTag);
                            if (positioner != null) {
                                positioner.setPositionalData(obj);
                            }
                        }
                    });


                } catch (Throwable t) {
                    promise.reject("VIEW_NOT_FOUND", "Could not find pitch view given react tag");
                    return;
                }
            } catch (IOException e) {
                promise.reject("VIEW_NOT_FOUND", "Could not find pitch view given react tag");
                return;
            }
        }

        promise.resolve(Boolean.TRUE);
    }

    @ReactMethod
    public void reset(final int reactTag) {
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                PitchPositioner positioner = (PitchPositioner) nativeViewHierarchyManager.resolveView(reactTag);
                if (positioner != null) {
                    positioner.reset();
                }
            }
        });
    }

    @ReactMethod
    public void clearPositionalData(final int reactTag) {
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                PitchPositioner positioner = (PitchPositioner) nativeViewHierarchyManager.resolveView(reactTag);
                if (positioner != null) {
                    positioner.clearPositionalData();
                }
            }
        });
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
