package cloud.cysalia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import cloud.cysalia.FakeR;
import cloud.cysalia.ReactHost;
import cloud.cysalia.camera.activity.ContainerActivity;
import cloud.cysalia.camera.activity.VideoPlayerActivity;
import cloud.cysalia.camera.component.CameraPreview;
import cloud.cysalia.camera.helper.FileHelper;
import cloud.cysalia.camera.helper.MediaTimer;
import cloud.cysalia.stubs.ShadowCameraStandIn;

import com.facebook.react.bridge.JavaOnlyArray;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreensTest {
  /**
   * Granted to the application in setUp, and denied in the permission test.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private ReactHost host;
  /**
   * Kept in a field so a test can drive the screen's lifecycle, as the rebuild in the first test
   * does.
   */
  private ActivityController<ContainerActivity> screen;
  /**
   * Kept so the video test can pause, stop and destroy the player it opened.
   */
  private ActivityController<VideoPlayerActivity> playerScreen;
  private CameraLauncher camera;
  private final ReactHost.Calls cb = new ReactHost.Calls();
  private final ReactHost.Calls err = new ReactHost.Calls();

  @Before
  public void setUp() {
    host = ReactHost.start();
    shadowOf(host.activity.getApplication()).grantPermissions(PERMISSIONS);
    camera = host.module(CameraPackage.getInstance());
    // The phone's back camera and its 480p recording profile.
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Camera id 0 is registered as back-facing; its recording profile is 720x480 H.264 at 30 fps
    // with mono AAC audio.
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
        5000, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
        2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
  }

  private ContainerActivity open(JavaOnlyArray components, boolean multiPhoto, int limit) {
    // Arguments go in startCamera's order; 800 matches the viewer bitmap width in the first test,
    // and 5000 is the recording limit that the video test waits past.
    camera.startCamera(JavaOnlyArray.of(components, 50, 1, 800, 600, 5000, multiPhoto, false, limit), cb, err);
    screen = host.launchStarted(ContainerActivity.class);
    // Runs posted main-thread work so that fragments are attached and views exist before the test
    // looks them up.
    ReactHost.idle();
    return screen.get();
  }

  private static <V extends View> V find(Activity a, String id) {
    // FakeR resolves a resource id from its name and type, so views are looked up by their layout
    // names.
    return a.findViewById(FakeR.getId(id, "id"));
  }

  private static void click(View v) {
    v.performClick();
    // Clicks often post follow-up work, which idle runs before the test checks the result.
    ReactHost.idle();
  }

  private static boolean shows(View v, String drawable) {
    BitmapDrawable icon = (BitmapDrawable) v.getContext().getDrawable(FakeR.getId(drawable, "drawable"));
    // Compares pixels of the view's bitmap with the named drawable's bitmap; both casts assume
    // BitmapDrawable.
    return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().sameAs(icon.getBitmap());
  }

  private static void later(int millis) {
    // Moves the main looper's fake clock forward by millis and runs every delayed task that falls
    // due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  private static int captures() {
    // Each shot leaves one file in the temp cache folder until it is discarded or returned; list()
    // returns null if that folder is missing.
    return new File(FileHelper.getTempCacheDirectory()).list().length;
  }

  @Test
  public void onePhotoIsReviewedThenDiscardedOrReturned() throws Exception {
    // Components [2] open the photo screen alone, in single-photo mode with no limit.
    ContainerActivity a = open(JavaOnlyArray.of(2), false, 0);
    click(find(a, "take_picture_btn"));
    // In single-photo mode a shot opens the viewer fragment, found by its tag.
    View viewer = a.getSupportFragmentManager().findFragmentByTag("ImageViewerFragment").getView();
    ImageView picture = viewer.findViewById(FakeR.getId("media_viewer_picture", "id"));
    assertEquals(800, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    // A down and an up at the same spot 10 ms apart form a tap, which starts an animation on the
    // header buttons.
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
    picture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
    assertNotNull(viewer.findViewById(FakeR.getId("header_btns_container", "id")).getAnimation());
    float[] fitted = new float[9];
    float[] moved = new float[9];
    picture.getImageMatrix().getValues(fitted);
    // A one-finger drag of 100 px must shift the image translation by 100, within 1 px.
    touch(picture, MotionEvent.ACTION_DOWN, 50, -1);
    touch(picture, MotionEvent.ACTION_MOVE, 150, -1);
    picture.getImageMatrix().getValues(moved);
    assertEquals(fitted[Matrix.MTRANS_X] + 100, moved[Matrix.MTRANS_X], 1);
    // The second finger at 250 starts the pair 100 apart; the moves widen that to 200 and then
    // 600, and the test expects three times the fitted scale.
    touch(picture, MotionEvent.ACTION_POINTER_DOWN, 150, 250);
    touch(picture, MotionEvent.ACTION_MOVE, 150, 350);
    touch(picture, MotionEvent.ACTION_MOVE, 150, 750);
    picture.getImageMatrix().getValues(moved);
    assertEquals(fitted[Matrix.MSCALE_X] * 3, moved[Matrix.MSCALE_X], 0.01);
    // Exactly one file from the shot exists before the discard.
    assertEquals(1, captures());
    // Discarding in the viewer removes the fragment and deletes the shot's file.
    click(viewer.findViewById(FakeR.getId("camera_actionbar_discard", "id")));
    assertNull(a.getSupportFragmentManager().findFragmentByTag("ImageViewerFragment"));
    assertEquals(0, captures());
    // Discarding on the camera screen itself ends the call with "cancelled".
    click(find(a, "camera_actionbar_discard"));
    host.deliverResult(a);
    assertEquals("cancelled", cb.last());

    a = open(JavaOnlyArray.of(2), false, 0);
    click(find(a, "take_picture_btn"));
    viewer = a.getSupportFragmentManager().findFragmentByTag("ImageViewerFragment").getView();
    click(viewer.findViewById(FakeR.getId("camera_actionbar_done", "id")));
    host.deliverResult(a);
    String photo = new JSONArray((String) cb.last()).getString(0);
    assertTrue(photo, photo.matches("file:///.+\\.jpg") && new File(photo.substring(7)).exists());
    assertTrue(err.calls.isEmpty());

    // An accelerometer is added so the camera screen has a sensor to attach its orientation
    // listener to.
    SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    a = open(JavaOnlyArray.of(2), false, 0);
    click(find(a, "take_picture_btn"));
    assertEquals(1, shadowOf(sensors).getListeners().size()); // the camera's orientation listener
    // The system rebuilds the screen while the shot is reviewed; the new one finishes in onCreate,
    // which Android follows with onDestroy.
    Bundle saved = new Bundle();
    screen.saveInstanceState(saved).pause().stop().destroy();
    // The rebuilt screen's result must be "cancelled", and after both destroys the listener count
    // must drop to zero.
    host.deliverResult(Robolectric.buildActivity(ContainerActivity.class, a.getIntent()).create(saved).destroy().get());
    assertEquals("cancelled", cb.last());
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void severalPhotosAreCountedCappedAndSubmitted() throws Exception {
    // Multi-photo mode with a limit of 2 shots.
    ContainerActivity a = open(JavaOnlyArray.of(2), true, 2);
    TextView count = find(a, "new_picture_count");
    ImageView thumbnail = find(a, "new_picture_gallery_btn");
    click(find(a, "take_picture_btn"));
    // The counter shows the number of shots, and the thumbnail button appears after the first one.
    assertEquals("1", count.getText().toString());
    assertEquals(View.VISIBLE, thumbnail.getVisibility());
    Object first = thumbnail.getDrawable();
    click(find(a, "take_picture_btn"));
    assertEquals("2", count.getText().toString());
    // The thumbnail's drawable is replaced after the second shot.
    assertNotSame(first, thumbnail.getDrawable());

    // A third shot is refused: the dialog message is formatted with the limit 2, and no third file
    // is written.
    click(find(a, "take_picture_btn"));
    assertEquals(a.getString(FakeR.getId("camera_maximum_selected", "string"), 2),
        message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(2, captures());
    ShadowAlertDialog.getLatestAlertDialog().dismiss();

    // Done in multi-photo mode first asks for confirmation, with the shot count in the message.
    click(find(a, "camera_actionbar_done"));
    AlertDialog submit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(FakeR.getId("submit_photos_alert", "string"), 2), message(submit));
    click(submit.getButton(AlertDialog.BUTTON_POSITIVE));
    host.deliverResult(a);
    JSONArray photos = new JSONArray((String) cb.last());
    assertEquals(2, photos.length());
    assertTrue(new File(photos.getString(1).substring(7)).exists());
  }

  private VideoPlayerActivity player(ContainerActivity a) {
    // Takes and consumes the next intent the container started for a result; setup runs create,
    // start and resume.
    Intent played = shadowOf(a).getNextStartedActivityForResult().intent;
    playerScreen = Robolectric.buildActivity(VideoPlayerActivity.class, played).setup();
    return playerScreen.get();
  }

  private static void returnFrom(VideoPlayerActivity player, ContainerActivity a) {
    // Feeds the player's result code and intent back into the container as its activity result.
    shadowOf(a).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    ReactHost.idle();
  }

  @Test
  public void videoIsRecordedPlayedAndReturnedOrDropped() throws Exception {
    // Components [2, 3] give photo and video tabs over one camera page.
    ContainerActivity a = open(JavaOnlyArray.of(2, 3), false, 0);
    TabLayout tabs = find(a, "pager_tabs");
    // The TabLayout's first child is its tab strip, whose first child is the photo tab's view.
    View photoTab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
    ImageView button = find(a, "take_picture_btn");
    // Selecting the video tab turns the capture button into the record button.
    tabs.getTabAt(1).select();
    ReactHost.idle();
    assertTrue(shows(button, "ic_video_button"));
    click(button);
    assertTrue(shows(button, "ic_stop_video_button"));
    // While recording, the photo tab is dimmed to 0.3 and stops being clickable.
    assertEquals(0.3f, photoTab.getAlpha(), 0.01f);
    assertFalse(photoTab.isClickable());
    later(2500);
    // 2.5 s of recording shows "00:02", counting whole seconds only.
    assertEquals("00:02", ((TextView) find(a, "recording_current_duration")).getText().toString());
    click(button);
    // Stopping restores the photo tab to full opacity.
    assertEquals(1f, photoTab.getAlpha(), 0.01f);

    VideoPlayerActivity player = player(a);
    // The player receives the recorded File under the "mediaFile" extra.
    File clip = (File) player.getIntent().getSerializableExtra("mediaFile");
    assertTrue(clip.getName().endsWith(".mp4") && clip.createNewFile()); // what the recorder wrote
    VideoView video = find(player, "media_viewer_video");
    assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
    // The shadowed VideoView reports 5000 ms only once the prepared listener runs, which fills in
    // the total "00:05".
    shadowOf(video).setDuration(5000);
    shadowOf(video).getOnPreparedListener().onPrepared(null);
    assertEquals("00:05", ((TextView) find(player, "viewer_total_duration")).getText().toString());
    click(find(player, "playback_button"));
    assertTrue(video.isPlaying() && shows(find(player, "playback_button"), "ic_video_pause"));
    click(find(player, "camera_actionbar_discard"));
    playerScreen.pause().stop().destroy();
    // The private handler and runnable are read by reflection; after destroy, no progress update
    // may remain queued.
    Handler updates = ReflectionHelpers.getField(player, "mHandler");
    assertFalse(updates.hasCallbacks(ReflectionHelpers.getField(player, "updateVideoData")));
    returnFrom(player, a);
    // Discarding in the player deletes the clip, and the container stays open for another
    // recording.
    assertFalse(clip.exists());
    assertFalse(a.isFinishing());

    click(button);
    later(6000); // past maxVideoDuration: the clip stops by itself
    player = player(a);
    clip = (File) player.getIntent().getSerializableExtra("mediaFile");
    click(find(player, "camera_actionbar_done"));
    returnFrom(player, a);
    host.deliverResult(a);
    assertEquals("file://" + clip.getPath(), new JSONArray((String) cb.last()).getString(0));
  }

  @Test
  public void refusedPermissionsComeBackAsAnErrorWhenTheDialogCloses() {
    // All four permissions are denied, so the container asks for them when it opens.
    shadowOf(host.activity.getApplication()).denyPermissions(PERMISSIONS);
    ContainerActivity a = open(JavaOnlyArray.of(2), false, 0);
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    int[] denied = new int[asked.requestedPermissions.length];
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    // Every requested permission is answered as denied.
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    // The container stays open until its explanation dialog is closed.
    assertFalse(a.isFinishing());
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    host.deliverResult(a);
    // Only the error callback fires, with this message.
    assertEquals("Unable to get permissions", err.last());
    assertTrue(cb.calls.isEmpty());
  }

  /**
   * Opens with the given components and checks the page count, the starting page, each tab as
   * text=tag, and that the selected tab equals the starting page.
   */
  private ContainerActivity assertTabs(JavaOnlyArray components, int pages, int page, String... tabs) {
    ContainerActivity a = open(components, false, 0);
    ViewPager pager = find(a, "vpPager");
    TabLayout tabLayout = find(a, "pager_tabs");
    assertEquals(pages, pager.getAdapter().getCount());
    assertEquals(page, pager.getCurrentItem());
    assertEquals(tabs.length, tabLayout.getTabCount());
    for (int i = 0; i < tabs.length; i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      assertEquals(tabs[i], tab.getText() + "=" + tab.getTag());
    }
    assertEquals(page, tabLayout.getSelectedTabPosition());
    return a;
  }

  @Test
  public void tabsAndPagesFollowTheComponents() {
    // Components 0 and 1 both show as Gallery with tag 1; photo and video share one page, so [1,
    // 2, 3] gives three tabs over two pages, starting on page 1.
    assertTabs(JavaOnlyArray.of(2), 1, 0, "Photo=2");
    ContainerActivity video = assertTabs(JavaOnlyArray.of(3), 1, 0, "Video=3");
    assertTrue(shows(find(video, "take_picture_btn"), "ic_video_button"));
    assertTabs(JavaOnlyArray.of(0), 1, 0, "Gallery=1");
    assertTabs(JavaOnlyArray.of(1, 3), 2, 1, "Gallery=1", "Video=3");
    assertTabs(JavaOnlyArray.of(1, 2, 3), 2, 1, "Gallery=1", "Photo=2", "Video=3");
  }

  /**
   * Builds an event with one pointer when x1 is negative, else two with ids 0 and 1; every y is 0,
   * so the pinch distance is the x gap. It calls onTouchEvent directly, skipping dispatch.
   */
  private static void touch(View v, int action, float x0, float x1) {
    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    ids[1].id = 1;
    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    at[0].x = x0;
    at[1].x = x1;
    int fingers = x1 < 0 ? 1 : 2;
    v.onTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void previewFocusesZoomsWithinRangeAndCyclesTheFlash() {
    ContainerActivity a = open(JavaOnlyArray.of(2), false, 0);
    // The CameraPreview is the first child of the camera_preview container, and its camera is read
    // from the private mCamera field.
    CameraPreview preview = (CameraPreview) ((ViewGroup) find(a, "camera_preview")).getChildAt(0);
    Camera.Parameters params = ((Camera) ReflectionHelpers.getField(preview, "mCamera")).getParameters();

    // Taps at 3/8 of the width and 1/4 of the height.
    MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.getWidth() * 3 / 8f, preview.getHeight() / 4f, 0);
    preview.onTouchEvent(tap);
    tap.setAction(MotionEvent.ACTION_UP);
    preview.onTouchEvent(tap);
    Camera.Area area = params.getFocusAreas().get(0);
    // The preview shows the sensor turned a quarter clockwise: the view's upper left is its lower left.
    assertEquals(-500, area.rect.centerX(), 5);
    // The expected centre matches -1000 + 2000 × 1/4 = -500 from the tap's height fraction and
    // 1000 − 2000 × 3/8 = 250 from its width fraction.
    assertEquals(250, area.rect.centerY(), 5);
    // A 200 px square scaled onto the 2000-wide camera range over the view height.
    assertEquals(200 * 2000 / preview.getHeight(), area.rect.width(), 1);
    // Metering uses the same area as focus.
    assertEquals(params.getFocusAreas(), params.getMeteringAreas());
    assertEquals(View.VISIBLE, find(a, "focus_indicator").getVisibility());
    touch(preview, MotionEvent.ACTION_DOWN, 10, -1);
    touch(preview, MotionEvent.ACTION_MOVE, 200, -1); // a drag, not a tap
    touch(preview, MotionEvent.ACTION_UP, 200, -1);
    // After the drag the focus area is unchanged.
    assertEquals(area, params.getFocusAreas().get(0));

    // Zoom is switched on with a maximum of 60 before pinching.
    params.set("zoom-supported", "true");
    params.set("max-zoom", 60);
    ProgressBar bar = find(a, "zoom_indicator");
    int screen = a.getResources().getDisplayMetrics().widthPixels;
    touch(preview, MotionEvent.ACTION_POINTER_DOWN, 0, 100);
    touch(preview, MotionEvent.ACTION_MOVE, 0, 100 + screen / 2f);
    // Spreading the fingers by half the screen width zooms half the range: 30 of 60, with the bar
    // at 50.
    assertEquals(30, params.getZoom());
    assertEquals(50, bar.getProgress());
    touch(preview, MotionEvent.ACTION_MOVE, 0, 100 + 2 * screen);
    // Widening by two screen widths stops at the maximum, 60.
    assertEquals(60, params.getZoom());
    touch(preview, MotionEvent.ACTION_POINTER_UP, 0, 100);
    // A new pinch starting two screens apart and closing to 0 stops at zoom 0, with the bar at 0.
    touch(preview, MotionEvent.ACTION_POINTER_DOWN, 0, 2 * screen);
    touch(preview, MotionEvent.ACTION_MOVE, 0, 0);
    assertEquals(0, params.getZoom());
    assertEquals(0, bar.getProgress());

    ImageView flash = find(a, "flash_button");
    // Each click advances the flash through on, auto and off, and shows the matching icon.
    for (String mode : new String[] {"on", "auto", "off"}) {
      click(flash);
      assertEquals(mode, params.getFlashMode());
      assertTrue(mode, shows(flash, "ic_flash_" + mode));
    }
  }

  @Test
  public void recordingTimerStopsOnceAtTheLimit() {
    TextView shown = new TextView(host.activity);
    // The timer writes elapsed time into the TextView and notifies its observers at the 5000 ms
    // limit.
    MediaTimer timer = new MediaTimer(shown, 5000);
    int[] reached = {0};
    timer.addObserver((o, arg) -> reached[0]++);
    timer.run();
    later(5000);
    assertEquals("00:05", shown.getText().toString());
    later(10000);
    // Ten more seconds pass, yet the observer is notified only once, and the display is reset to
    // "00:00".
    assertEquals(1, reached[0]);
    assertEquals("00:00", shown.getText().toString());
    timer.run();
    timer.pause();
    // These 3 s pass while paused.
    later(3000);
    timer.run();
    timer.stop();
    timer.run(); // a new recording counts without the last one's pause
    later(2000);
    // Only the 2 s of the new run are shown.
    assertEquals("00:02", shown.getText().toString());
  }
}
