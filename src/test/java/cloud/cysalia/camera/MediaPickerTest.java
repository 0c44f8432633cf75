/*
 * Tests the gallery picker tab of the camera container and the picture review screen opened from
 * the multi-photo thumbnail. setUp registers MediaStoreProvider under the media authority and
 * inserts three gallery rows, an older and a newer 1600x1200 JPEG around a video, with rising
 * DATE_ADDED. Tests open the container through startCamera, tap grid items, press done or discard,
 * and read the JSON array or "cancelled" sent to cb after host.deliverResult. The review test
 * passes the picker's result back into the container, so that deletions reach the shot count and
 * the final result.
 */
package cloud.cysalia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cloud.cysalia.FakeR;
import cloud.cysalia.ReactHost;
import cloud.cysalia.camera.activity.ContainerActivity;
import cloud.cysalia.camera.activity.PicturePickerActivity;
import cloud.cysalia.stubs.MediaStoreProvider;
import cloud.cysalia.stubs.ShadowCameraStandIn;

import com.facebook.react.bridge.JavaOnlyArray;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
  private ReactHost host;
  private CameraLauncher camera;
  private final ReactHost.Calls cb = new ReactHost.Calls();
  /**
   * The gallery files are kept so results can be compared with the originals and checked on disk.
   */
  private File older;
  private File video;
  private File newer;

  @Before
  public void setUp() throws IOException {
    host = ReactHost.start();
    shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    camera = host.module(CameraPackage.getInstance());
    // Registers the stub provider under the "media" authority, so MediaStore uris resolve to it.
    Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    // The phone's gallery: two 1600x1200 pictures and a 5 s video between them.
    older = addMedia("older.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1);
    video = addMedia("clip.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 2);
    newer = addMedia("newer.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 3);
  }

  private File addMedia(String name, int type, long date) throws IOException {
    // Files go in the app's external DCIM folder, and their paths are stored in the DATA column.
    File file = new File(host.activity.getExternalFilesDir("DCIM"), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      } else {
        // The video is 64 zero bytes; only its row and duration are used.
        out.write(new byte[64]);
      }
    }
    ContentValues row = new ContentValues();
    row.put(MediaStore.Files.FileColumns.DATA, file.getPath());
    row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
    // DATE_ADDED orders the grid, newest first.
    row.put(MediaStore.Files.FileColumns.DATE_ADDED, date);
    // DURATION 5000 is set on every row, pictures included; the video cell shows it as "00:05".
    row.put(MediaStore.Video.Media.DURATION, 5000);
    host.activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
    return file;
  }

  private ActivityController<ContainerActivity> open(JavaOnlyArray components, boolean multiPhoto, int limit) {
    // Error callbacks go to a throwaway recorder; only cb is checked.
    camera.startCamera(JavaOnlyArray.of(components, 50, 1, 800, 600, 5000, multiPhoto, false, limit), cb, new ReactHost.Calls());
    ActivityController<ContainerActivity> c = host.launchStarted(ContainerActivity.class);
    ReactHost.idle();
    return c;
  }

  private static GridView grid(Activity a) {
    return a.findViewById(FakeR.getId("camera_media_grid", "id"));
  }

  private static void tap(Activity a, int... positions) {
    // The item id passed equals the position; getChildAt needs laid-out children, so the grid must
    // be idle after opening.
    for (int p : positions) grid(a).performItemClick(grid(a).getChildAt(p), p, p);
    ReactHost.idle();
  }

  private static void click(Activity a, String button) {
    a.findViewById(FakeR.getId(button, "id")).performClick();
    ReactHost.idle();
  }

  private static boolean selected(Activity a, int position) {
    // A cell counts as selected when its selected_icon is visible.
    return grid(a).getChildAt(position).findViewById(FakeR.getId("selected_icon", "id")).getVisibility() == View.VISIBLE;
  }

  /** Opens the picture picker from the camera's thumbnail, as CameraFragment starts it. */
  private static ActivityController<PicturePickerActivity> review(Activity camera) {
    click(camera, "new_picture_gallery_btn");
    // Peeking leaves the intent queued, so handBack can later take it as the next started
    // activity.
    Intent started = shadowOf(camera).peekNextStartedActivityForResult().intent;
    ActivityController<PicturePickerActivity> p = Robolectric.buildActivity(PicturePickerActivity.class, started).setup();
    ReactHost.idle();
    return p;
  }

  private static void handBack(Activity camera, Activity picker) {
    // Takes the queued intent and delivers the picker's result code and intent to the container.
    shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
        shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    ReactHost.idle();
  }

  private JSONArray result() throws JSONException {
    return new JSONArray((String) cb.last());
  }

  @Test
  public void picksScaledCopiesOfPicturesOrAVideo() throws JSONException {
    ActivityController<ContainerActivity> c = open(JavaOnlyArray.of(1), false, 0);
    // Component 1 lists pictures only: two of the three rows, the newest first.
    assertEquals(2, grid(c.get()).getCount());
    assertEquals(newer, grid(c.get()).getItemAtPosition(0));
    tap(c.get(), 0, 1);
    click(c.get(), "camera_actionbar_done");
    host.deliverResult(c.get());
    JSONArray files = result();
    assertEquals(2, files.length());
    for (int i = 0; i < 2; i++) {
      String path = Uri.parse(files.getString(i)).getPath();
      // Every returned file is a new .jpg copy, never an original gallery file.
      assertTrue(path.endsWith(".jpg") && !path.equals(newer.getPath()) && !path.equals(older.getPath()));
      Bitmap copy = BitmapFactory.decodeFile(path);
      // The 1600x1200 pictures are scaled to 800x600, the sizes passed to startCamera.
      assertEquals(800, copy.getWidth());
      assertEquals(600, copy.getHeight());
    }

    c = open(JavaOnlyArray.of(0), false, 0);
    // Component 0 lists only the video.
    assertEquals(1, grid(c.get()).getCount());
    TextView duration = grid(c.get()).getChildAt(0).findViewById(FakeR.getId("video_info_text", "id"));
    assertEquals("00:05", duration.getText().toString());
    tap(c.get(), 0);
    click(c.get(), "camera_actionbar_done");
    host.deliverResult(c.get());
    // The video is returned as its original file uri, not as a copy.
    assertEquals(Uri.fromFile(video).toString(), result().getString(0));
  }

  @Test
  public void switchingTabsClearsTheSelection() {
    // Components [1, 2] give a gallery tab at 0 and a photo tab at 1.
    ActivityController<ContainerActivity> c = open(JavaOnlyArray.of(1, 2), false, 0);
    ViewPager pager = c.get().findViewById(FakeR.getId("vpPager", "id"));
    TabLayout tabs = c.get().findViewById(FakeR.getId("pager_tabs", "id"));
    tabs.getTabAt(0).select();
    ReactHost.idle();
    assertEquals(0, pager.getCurrentItem());
    tap(c.get(), 0);
    assertTrue(selected(c.get(), 0));
    tabs.getTabAt(1).select();
    ReactHost.idle();
    assertEquals(1, pager.getCurrentItem());
    tabs.getTabAt(0).select();
    ReactHost.idle();
    // After leaving the gallery tab and coming back, the earlier selection is gone.
    assertFalse(selected(c.get(), 0));
  }

  @Test
  public void aSelectionPastTheLimitIsRefused() {
    // A limit of 1 selection.
    ActivityController<ContainerActivity> c = open(JavaOnlyArray.of(1), false, 1);
    tap(c.get(), 0, 1);
    assertTrue(selected(c.get(), 0));
    // The second tap is refused and shows the limit dialog.
    assertFalse(selected(c.get(), 1));
    assertEquals(c.get().getString(FakeR.getId("camera_maximum_selected", "string"), 1),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void aVideoGoesBackAloneAndDiscardLeavesTheGallery() throws JSONException {
    ActivityController<ContainerActivity> c = open(JavaOnlyArray.of(0, 1), false, 0);
    // Components [0, 1] list all three rows together.
    assertEquals(3, grid(c.get()).getCount());
    // Position 0 is the newer picture and 1 the video; only the video is returned.
    tap(c.get(), 0, 1);
    click(c.get(), "camera_actionbar_done");
    host.deliverResult(c.get());
    assertEquals(1, result().length());
    assertEquals(Uri.fromFile(video).toString(), result().getString(0));

    c = open(JavaOnlyArray.of(1), false, 0);
    tap(c.get(), 0);
    click(c.get(), "camera_actionbar_discard");
    host.deliverResult(c.get());
    // Discarding ends with "cancelled" and leaves the gallery files in place.
    assertEquals("cancelled", cb.last());
    assertTrue(newer.exists() && older.exists());
  }

  @Test
  @Config(shadows = ShadowCameraStandIn.class)
  public void reviewsTheCapturesOfMultiPhotoMode() throws JSONException {
    // A default CameraInfo is registered for camera id 0.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    ActivityController<ContainerActivity> c = open(JavaOnlyArray.of(2), true, 0);
    // Three shots in multi-photo mode with no limit.
    for (int i = 0; i < 3; i++) click(c.get(), "take_picture_btn");
    TextView count = c.get().findViewById(FakeR.getId("new_picture_count", "id"));
    assertEquals("3", count.getText().toString());

    ActivityController<PicturePickerActivity> p = review(c.get());
    tap(p.get(), 0);
    click(p.get(), "camera_actionbar_discard");
    // Discarding a selected shot in the picker deletes its file and answers RESULT_CANCELED with a
    // "deletedFiles" list.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(p.get()).getResultCode());
    File deleted = ((ArrayList<File>) shadowOf(p.get()).getResultIntent().getSerializableExtra("deletedFiles")).get(0);
    assertFalse(deleted.exists());
    handBack(c.get(), p.get());
    // Once the result is handed back, the container's count drops from 3 to 2.
    assertEquals("2", count.getText().toString());

    p = review(c.get());
    // The picker now lists only the two remaining shots.
    assertEquals(2, grid(p.get()).getCount());
    tap(p.get(), 0, 1);
    click(p.get(), "camera_actionbar_done");
    handBack(c.get(), p.get());
    host.deliverResult(c.get());
    assertEquals(2, result().length());
    // The returned uris do not include the deleted shot.
    assertFalse(cb.last().toString().contains(deleted.getName()));
  }
}
