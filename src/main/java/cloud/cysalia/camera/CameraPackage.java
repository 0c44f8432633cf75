/*
 * Keeps one shared CameraPackage so the host can forward activity results to the CameraLauncher it
 * created. createNativeModules builds the launcher and remembers it. handleActivityResult passes
 * results on to that launcher and does nothing before one exists.
 */
package cloud.cysalia.camera;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class CameraPackage implements ReactPackage {
  /**
   * Request code CameraLauncher uses when starting the capture activity.
   */
  public static final int CAMERA_REQUEST = 1001;
  private static CameraPackage cameraPackage;
  private CameraLauncher cameraLauncher;

  /**
   * Instances come only from getInstance.
   */
  private CameraPackage() {}

  public static CameraPackage getInstance() {
    if (cameraPackage == null) {
      cameraPackage = new CameraPackage();
    } return cameraPackage;
  }

  @Override
  @Nonnull
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // A later call replaces the remembered launcher, so results go to the most recently created
    // one.
    this.cameraLauncher = new CameraLauncher(reactContext);
    modules.add(this.cameraLauncher);
    return modules;
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (this.cameraLauncher != null) this.cameraLauncher.onActivityResult(requestCode, resultCode, data);
  }
}
