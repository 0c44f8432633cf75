/*
 * Registers the overlay module with React Native, giving it a new SMXOverlayModule for each
 * context it is handed and no view managers.
 */
package cloud.cysalia.smxoverlay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class SMXOverlayPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // A new list and module are made on each call, each bound to the context passed in.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new SMXOverlayModule(reactContext));

        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // The module only shows dialogs, so there are no views to manage.
        return Collections.emptyList();
    }
}
