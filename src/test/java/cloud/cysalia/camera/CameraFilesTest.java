/*
 * Runs the camera module's file operations inside a Robolectric host: copying files into the
 * MediaStore gallery, making thumbnails, post-processing a camera shot, and reading EXIF
 * orientation. Each test builds its input with the jpeg helper, a small picture whose two coloured
 * halves make a turn visible in the pixels. It then calls the module or a helper and checks the
 * files, MediaStore rows or callback values produced. Callback results are read from the cb and
 * err recorders right after each call, through last(). The processResultFromCamera tests call
 * FileHelper.init and CameraHelper init first, and set the arguments before each shot.
 */
package cloud.cysalia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import cloud.cysalia.ReactHost;
import cloud.cysalia.camera.helper.CameraHelper;
import cloud.cysalia.camera.helper.CordovaUri;
import cloud.cysalia.camera.helper.ExifHelper;
import cloud.cysalia.camera.helper.FileHelper;

import com.facebook.react.bridge.JavaOnlyArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFilesTest {
  /**
   * A fresh host is started for every test in setUp, so no MediaStore rows or module state carry
   * over between tests.
   */
  private ReactHost host;
  private CameraLauncher cam;
  /**
   * Records every value the module passes to its success callback; tests read the latest one with
   * last().
   */
  private final ReactHost.Calls cb = new ReactHost.Calls();
  /**
   * Records error callback values, such as the message for an undecodable URL.
   */
  private final ReactHost.Calls err = new ReactHost.Calls();

  @Before
  public void setUp() {
    host = ReactHost.start();
    cam = host.module(CameraPackage.getInstance());
    // The phone's MIME table, which Robolectric leaves empty.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
  }

  /** A 200x100 JPEG, left half red, right half blue, with EXIF tags given as name, value. */
  private File jpeg(File dir, String name, String... tags) throws IOException {
    // The whole bitmap is filled blue, then red is drawn over x 0 to 100, so a quarter turn moves
    // red from the left half to the top half.
    Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    new Canvas(bitmap).drawRect(0, 0, 100, 100, red);
    // mkdirs is needed because callers pass folders such as the public DCIM folder or the temp
    // cache folder, which need not exist yet.
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Tags are added after compressing, by reopening the saved JPEG and rewriting it in place with
    // saveAttributes.
    ExifInterface exif = new ExifInterface(file.getPath());
    // Tags come as name, value pairs, so an odd count of strings throws
    // ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < tags.length; i += 2) {
      exif.setAttribute(tags[i], tags[i + 1]);
    }
    exif.saveAttributes();
    return file;
  }

  private String saveToGallery(String path) {
    // Passes a single path; the answer is a JSON array string with one entry per path, an empty
    // string where nothing was saved, as the second test shows.
    cam.saveToGallery(JavaOnlyArray.of(path), cb, err);
    return (String) cb.last();
  }

  /** The saved entry's relative path and mime type, as the phone's MediaStore lists them. */
  private String entry(String uri) {
    // moveToFirst is not checked, so a uri with no row fails at getString rather than returning
    // null.
    try (Cursor row = host.activity.getContentResolver().query(Uri.parse(uri),
        new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
      row.moveToFirst();
      return row.getString(0) + " " + row.getString(1);
    }
  }

  @Test
  public void saveToGalleryCopiesPicturesToPicturesAndVideosToMovies() throws Exception {
    File photo = jpeg(host.activity.getCacheDir(), "photo.jpg");
    File video = new File(host.activity.getCacheDir(), "clip.mp4");
    // Three arbitrary bytes: only the .mp4 extension, mapped in setUp, decides that this is a
    // video.
    Files.write(video.toPath(), new byte[] {1, 2, 3});

    String picture = new JSONArray(saveToGallery("file://" + photo)).getString(0);
    String clip = new JSONArray(saveToGallery("file://" + video)).getString(0);

    // Pictures and videos land in different MediaStore collections, told apart by the uri prefix.
    assertTrue(picture, picture.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    assertTrue(clip, clip.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
    assertEquals("Pictures image/jpeg", entry(picture));
    assertEquals("Movies video/mp4", entry(clip));
    try (InputStream in = host.activity.getContentResolver().openInputStream(Uri.parse(picture))) {
      // The gallery copy must match the source file byte for byte, so no re-encoding happens.
      assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
    }
  }

  @Test
  public void saveToGallerySavesNoUnknownTypeNoMissingFileNorOneInTheGallery() throws IOException {
    File text = new File(host.activity.getCacheDir(), "notes.txt");
    Files.write(text.toPath(), new byte[] {1});
    // A JPEG already inside the public DCIM folder is the already-in-gallery case.
    File inGallery = jpeg(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.jpg");

    // A .txt file has no MIME mapping in setUp, so its type is unknown and nothing is saved.
    assertEquals("[\"\"]", saveToGallery("file://" + text));
    assertEquals("[\"\"]", saveToGallery("file:///nowhere/photo.jpg"));
    assertEquals("[\"\"]", saveToGallery("file://" + inGallery));
  }

  @Test
  public void createThumbnailWrites300SquareJpegIntoANewCaptureFile() throws Exception {
    File photo = jpeg(host.activity.getCacheDir(), "photo.jpg");

    cam.createThumbnail(JavaOnlyArray.of("file://" + photo), cb, err);
    String uri = new JSONArray((String) cb.last()).getString(0);
    // The thumbnail is written as a new file in the temp cache folder, not beside the source.
    assertTrue(uri, uri.startsWith("file://" + FileHelper.getTempCacheDirectory()));
    // Without inJustDecodeBounds the file is fully decoded, and the options still receive
    // outMimeType, outWidth and outHeight.
    BitmapFactory.Options thumb = new BitmapFactory.Options();
    BitmapFactory.decodeFile(FileHelper.stripFileProtocol(uri), thumb);
    // The 200x100 source comes out as a 300x300 JPEG.
    assertEquals("image/jpeg 300x300", thumb.outMimeType + " " + thumb.outWidth + "x" + thumb.outHeight);

    // Unlike saveToGallery, a path that yields no thumbnail gives an empty array "[]" rather than
    // [""], both for .txt and for a name without an extension.
    cam.createThumbnail(JavaOnlyArray.of("file:///notes.txt"), cb, err);
    assertEquals("[]", cb.last());
    cam.createThumbnail(JavaOnlyArray.of("file:///notes"), cb, err);
    assertEquals("[]", cb.last());
    // An unencoded space in the URL goes to the error callback with this message instead of the
    // success callback.
    cam.createThumbnail(JavaOnlyArray.of("file:///my photo.jpg"), cb, err);
    assertEquals("Error decoding URL", err.last());
  }

  @Test
  public void processResultFromCameraScalesRotatesKeepsExifAndDeletesTheShot() throws Exception {
    // In the app startCamera binds both helpers before any shot.
    FileHelper.init(host.activity);
    CameraHelper.getInstance().init(host.activity);
    File shot = jpeg(new File(FileHelper.getTempCacheDirectory()), "shot.jpg",
        ExifInterface.TAG_ORIENTATION, "6", ExifInterface.TAG_MAKE, "Maker");
    // The options startCamera builds for quality 80 and width 50.
    CameraHelper helper = CameraHelper.getInstance();
    helper.setArguments(new JSONObject("{encodingType: 0, targetWidth: 50, targetHeight: -1,"
        + " correctOrientation: true, mQuality: 80, saveToPhotoAlbum: false}"));

    // The result pairs a success flag with the output file's uri string; the flag's message
    // argument is that uri.
    Pair<Boolean, String> result = helper.processResultFromCamera(new CordovaUri(Uri.fromFile(shot)));

    assertTrue(result.second, result.first);
    String path = FileHelper.stripFileProtocol(result.second);
    Bitmap out = BitmapFactory.decodeFile(path);
    // Orientation 6 is a quarter turn, so 200x100 becomes 100x200, and width 50 with height -1
    // scales it to 50x100.
    assertEquals("50x100", out.getWidth() + "x" + out.getHeight());
    // Turned a quarter clockwise: the red left half is now on top.
    assertTrue(Color.red(out.getPixel(25, 20)) > 200 && Color.blue(out.getPixel(25, 20)) < 60);
    assertTrue(Color.blue(out.getPixel(25, 80)) > 200 && Color.red(out.getPixel(25, 80)) < 60);
    ExifInterface exif = new ExifInterface(path);
    // With the pixels turned upright the tag is reset to 1, while other tags such as Make are
    // copied to the output.
    assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
    assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
    // The camera's original shot is deleted once the output is written.
    assertFalse(shot.exists());
  }

  @Test
  public void processResultFromCameraKeepsAnUnmadeTurnAndSavesToTheAlbum() throws Exception {
    FileHelper.init(host.activity);
    CameraHelper helper = CameraHelper.getInstance();
    helper.init(host.activity);
    File dir = new File(FileHelper.getTempCacheDirectory());
    helper.setArguments(new JSONObject("{encodingType: 0, targetWidth: 50, targetHeight: -1,"
        + " correctOrientation: false, mQuality: 80, saveToPhotoAlbum: false}"));
    String sideways = FileHelper.stripFileProtocol(helper.processResultFromCamera(
        new CordovaUri(Uri.fromFile(jpeg(dir, "side.jpg", ExifInterface.TAG_ORIENTATION, "6")))).second);
    // Without correctOrientation the 200x100 shot is only scaled: width 50 gives height 25.
    assertEquals(25, BitmapFactory.decodeFile(sideways).getHeight());
    // The unapplied turn is kept as tag 6 for a viewer to apply.
    assertEquals("6", new ExifInterface(sideways).getAttribute(ExifInterface.TAG_ORIENTATION));

    // Second shot with no target size and saveToPhotoAlbum true; only the success flag is checked,
    // then the gallery row.
    helper.setArguments(new JSONObject("{encodingType: 1, targetWidth: -1, targetHeight: -1,"
        + " correctOrientation: false, mQuality: 100, saveToPhotoAlbum: true}"));
    assertTrue(helper.processResultFromCamera(new CordovaUri(Uri.fromFile(
        jpeg(dir, "album.jpg", ExifInterface.TAG_ORIENTATION, "6")))).first);
    try (Cursor album = host.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.ORIENTATION}, null, null, null)) {
      assertTrue(album.moveToFirst());
      // The album copy sits under Pictures, and MediaStore lists the EXIF 6 turn as 90 degrees.
      assertEquals("Pictures 90", album.getString(0) + " " + album.getInt(1));
    }
  }

  @Test
  public void orientationIsTheViewersTurnInDegrees() throws IOException {
    ExifHelper left = new ExifHelper();
    // createInFile must come before readExifData, and both before any getter.
    left.createInFile(jpeg(host.activity.getCacheDir(), "left.jpg", ExifInterface.TAG_ORIENTATION, "8").getPath());
    left.readExifData();
    // Tag 8 reads as 270 degrees while the raw tag string stays "8".
    assertEquals(270, left.getOrientation());
    assertEquals("8", left.getRawOrientation());

    ExifHelper plain = new ExifHelper();
    plain.createInFile(jpeg(host.activity.getCacheDir(), "plain.jpg").getPath());
    plain.readExifData();
    // A file with no orientation tag reads as 0 degrees.
    assertEquals(0, plain.getOrientation());
  }
}
