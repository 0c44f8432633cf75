package cloud.cysalia.stubs;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import cloud.cysalia.camera.CameraPackage;

/**
 * Stand-in for the React Native app's own activity, the host these modules run in: it forwards the
 * camera's activity result to CameraPackage, as the app's activity does.
 */
public class HostActivity extends AppCompatActivity {

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes go only to super.
    if (requestCode == CameraPackage.CAMERA_REQUEST) {
      CameraPackage.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
  }
}
