package cloud.cysalia.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera taking a picture: Robolectric's ShadowCamera hands the JPEG
 * callback an empty array, this hands it a real JPEG of the picture size set in the camera's
 * parameters. Needs GraphicsMode NATIVE to encode the JPEG.
 */
@Implements(Camera.class)
public class ShadowCameraStandIn extends ShadowCamera {
  @RealObject private Camera realCamera;

  @Implementation
  @Override
  protected void takePicture(
      Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    super.takePicture(shutter, raw, null);
    Camera.Size size = getParameters().getPictureSize();
    Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.DKGRAY);
    ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.JPEG, 90, jpegBytes);
    // This runs before takePicture returns, and a null jpeg callback throws. The real Camera
    // accepts null and calls back later.
    jpeg.onPictureTaken(jpegBytes.toByteArray(), realCamera);
  }
}
