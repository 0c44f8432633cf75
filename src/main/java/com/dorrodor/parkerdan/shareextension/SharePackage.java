/*
 * Registers ShareModule, imported from another package, as the single native module and
 * contributes no view managers.
 */
package com.dorrodor.parkerdan.shareextension;

import com.alinz.parkerdan.shareextension.ShareModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SharePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list holding one ShareModule built from the given
        // context.
        return Arrays.<NativeModule>asList(
                new ShareModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom views are provided, so an immutable empty list is returned.
        return Collections.emptyList();
    }
}
