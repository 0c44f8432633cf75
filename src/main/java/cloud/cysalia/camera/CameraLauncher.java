/*
 * React Native module "Camera" that opens ContainerActivity to capture photos or a video and
 * returns the captured files as a JSON array of file URIs; it also saves files to the gallery and
 * makes thumbnails. startCamera and createThumbnail store the JavaScript success and error
 * callbacks in fields, and complete and fail each invoke at most one of them and then clear both.
 * The capture result arrives later through onActivityResult, which CameraPackage calls, so the
 * stored callbacks must still belong to the call that launched the activity. saveToGallery answers
 * through its own callback argument.
 */
package cloud.cysalia.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.activity.ContainerActivity;
import cloud.cysalia.camera.helper.CameraHelper;
import cloud.cysalia.camera.helper.CordovaUri;
import cloud.cysalia.camera.helper.FileHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class launches the camera view, allows the user to take a picture, closes the camera view,
 * and returns the captured image. When the camera view is closed, the screen displayed before
 * the camera view was shown is redisplayed.
 */
public class CameraLauncher extends ReactContextBaseJavaModule {

    /**
     * Success callback of the pending request; null once complete or fail has answered.
     */
    private Callback callback;
    private Callback error;

    public CameraLauncher(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startCamera(ReadableArray args, Callback callback, Callback error) {
        // Stored because the answer arrives later in onActivityResult; a new call replaces any
        // unanswered callbacks from an earlier one.
        this.callback = callback;
        this.error = error;

        FileHelper.init(this.getCurrentActivity());

        Activity activity = this.getCurrentActivity();
        // Throws NullPointerException when no activity is attached; that is not a JSONException,
        // so the catch below does not turn it into an error callback.
        Objects.requireNonNull(activity);
        FakeR.init(activity);
        CameraHelper instance = CameraHelper.getInstance();
        instance.init(getCurrentActivity());
        try {
            FileHelper.clearCache();

            // Argument 0 lists component IDs; the TreeSet drops duplicates and sorts them, e.g.
            // [2, 1, 2] becomes {1, 2}, and is passed to the activity as a Serializable extra.
            ReadableArray componentIds = args.getArray(0);
            TreeSet<Integer> components = new TreeSet<>();
            for (int i = 0; i < componentIds.size(); i++) {
                components.add(componentIds.getInt(i));
            }

            int quality = args.getInt(1);
            int videoQuality = args.getInt(2);
            int targetWidth = args.getInt(3);
            int targetHeight = args.getInt(4);
            // Read as an int and widened to long, the type the intent extra is stored with.
            long maxVideoDuration = args.getInt(5);
            boolean multiPhoto = args.getBoolean(6);
            boolean saveToAlbum = args.getBoolean(7);
            int limit = args.getInt(8);

            // Any non-positive size becomes -1, e.g. a width of 0 or -5 is stored as -1 in the
            // options.
            targetWidth = targetWidth < 1 ? -1 : targetWidth;
            targetHeight = targetHeight < 1 ? -1 : targetHeight;

            // These photo options go to CameraHelper rather than into the intent; encodingType 0
            // matches the value passed to openCamera below.
            JSONObject options = new JSONObject();
            options.put("encodingType", 0);
            options.put("targetWidth", targetWidth);
            options.put("targetHeight", targetHeight);
            options.put("correctOrientation", true);
            options.put("mQuality", quality);
            options.put("saveToPhotoAlbum", saveToAlbum);
            options.put("limit", limit);

            instance.setArguments(options);

            // An IllegalArgumentException while building or launching the intent is reported
            // through the error callback.
            try {
                openCamera(0, videoQuality, maxVideoDuration, components, multiPhoto, saveToAlbum, limit);
            } catch (IllegalArgumentException e) {
                fail(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            fail(e.getLocalizedMessage());
        }

    }

    /**
     * Only capture settings travel as intent extras; the result comes back to the current activity
     * under CameraPackage.CAMERA_REQUEST.
     */
    private void openCamera(int encodingType, int videoQuality, long maxVideoDuration, TreeSet<Integer> components, boolean multiPhoto, boolean saveToAlbum, int limit) {
        Intent openCam =
                new Intent(getCurrentActivity(), ContainerActivity.class);
        openCam.putExtra("encodingType", encodingType);
        openCam.putExtra("videoQuality", videoQuality);
        openCam.putExtra("components", components);
        openCam.putExtra("maxVideoDuration", maxVideoDuration);
        openCam.putExtra("multiPhoto", multiPhoto);
        openCam.putExtra("saveToAlbum", saveToAlbum);
        openCam.putExtra("limit", limit);
        this.getCurrentActivity().startActivityForResult(openCam, CameraPackage.CAMERA_REQUEST);
    }

    /**
     * Handle the result from the camera view.
     *
     * @param requestCode the request code
     * @param resultCode  the result code of the camera view
     * @param intent      holder for the results
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // Collects file URI strings; it stays empty on cancel or error, which leads to the
        // "cancelled" answer at the end.
        JSONArray encodedImages = new JSONArray();
        // Stays -1 when the intent is null or lacks "mediaType", so neither media branch below
        // runs.
        int mediaType = -1;
        if (intent != null) {
            if (intent.hasExtra("mediaType")) {
                mediaType = intent.getIntExtra("mediaType", -1);
            }
        }

        if (intent != null) {
            if (intent.hasExtra("errorMessage")) {
                // Once fail has cleared both callbacks, the complete call at the end finds no
                // callback and sends nothing more.
                fail(intent.getStringExtra("errorMessage"));
            }
        }

        // 0 = photo capture, 1 = video capture
        if (mediaType == 0) {
            ArrayList<File> files = null;
            if (intent.hasExtra("captureFiles")) {
                files = (ArrayList<File>) intent.getSerializableExtra("captureFiles");
            }
            // Each captured file becomes one string in the array, e.g. two photos give a
            // two-element array.
            if (resultCode == Activity.RESULT_OK && files != null) {
                for (File f : files) {
                    Uri imageUri = Uri.fromFile(f);

                    CordovaUri realImage = new CordovaUri(imageUri);
                    encodedImages.put(realImage.getFileUri().toString());
                }
            } else if (resultCode != Activity.RESULT_CANCELED && files != null) {
                fail("Did not complete!");
            } else {
                fail("No Image Selected");
            }
        } else if (mediaType == 1) {
            if (intent.hasExtra("videoFile")) {
                File f = (File) intent.getSerializableExtra("videoFile");
                // A "videoFile" extra holding null adds nothing and ends in "cancelled".
                if (f != null) {
                    Uri videoUri = Uri.fromFile(f);
                    CordovaUri realImage = new CordovaUri(videoUri);
                    encodedImages.put(realImage.getFileUri().toString());
                }
            } else {
                fail("Unexpected error while sending video");
            }
        }

        // Sends the array as one JSON string, e.g. ["uri1","uri2"], or the plain string
        // "cancelled"; nothing reaches JavaScript if fail already ran.
        if (encodedImages.length() > 0) {
            complete(encodedImages.toString());
        } else {
            complete("cancelled");
        }

    }

    @ReactMethod
    public void saveToGallery(ReadableArray args, Callback callback, Callback error) {
        FileHelper.init(this.getCurrentActivity());
        String path = args.getString(0);
        String mimeType = FileHelper.getMimeType(path);
        File file = new File(FileHelper.stripFileProtocol(path));
        // Stays empty when the file is not to be saved or its MIME type is not JPEG, PNG or MP4,
        // so the callback then receives [""].
        String res = "";
        if (FileHelper.shouldSaveToGallery(file)) {
            if (mimeType.equals("image/jpeg") || mimeType.equals("image/png")) {
                res = FileHelper.saveToPhotoAlbum(file);
            } else if (mimeType.equals("video/mp4")) {
                res = FileHelper.saveToVideoGallery(file);
            }

        }
        // Hand-built one-element JSON array string around the path returned by FileHelper.
        callback.invoke("[\"" + res +  "\"]");
    }

    @ReactMethod
    public void createThumbnail(ReadableArray args, Callback callback, Callback error) {
        // Overwrites the stored callbacks, so a capture still waiting for onActivityResult would
        // answer through these instead.
        this.callback = callback;
        this.error = error;
        FileHelper.init(this.getCurrentActivity());

        try {
        URI uri = new URI(args.getString(0));
        String filePath = uri.getPath();
        File file = new File(FileHelper.stripFileProtocol(filePath));
        // Takes the extension from the last dot, so "clip.MP4" matches nothing and gives no
        // thumbnail. A path with no dot keeps the whole path, which matches nothing either.
        String fileName = filePath.substring(Math.max(0, filePath.lastIndexOf(".")));
        Bitmap thumb = null;
        if (fileName.equals(".jpg") || fileName.equals(".png")) {
            // Image thumbnails are requested at 300 by 300; videos use the platform's MINI_KIND
            // frame.
            thumb = CameraHelper.getThumbnail(file, 300, 300);
        } else if(fileName.equals(".mp4")) {
            thumb = ThumbnailUtils.createVideoThumbnail(FileHelper.stripFileProtocol(filePath), MediaStore.Images.Thumbnails.MINI_KIND);
        }

            try {
                File tempFile = FileHelper.createTempCaptureFile(0);
                // Stays "[]" when no thumbnail was made, so unsupported types still complete with
                // an empty array.
                String thumbUri = "[]";
                if (thumb != null) {
                    OutputStream os = new FileOutputStream(tempFile);
                    // Written as JPEG at quality 50 into a temporary capture file, whose file URI
                    // is returned in a one-element array.
                    thumb.compress(Bitmap.CompressFormat.JPEG, 50, os);
                    os.flush();
                    os.close();
                    thumbUri ="[\"" + new CordovaUri(Uri.fromFile(tempFile)).getFileUri().toString() + "\"]";
                }
                complete(thumbUri);
            } catch (Exception e) {
                // Any failure creating or writing the temp file, including from compress, is
                // reported with this fixed message.
                fail("Unable to write to temp file");
            }

        } catch (URISyntaxException e) {
            fail("Error decoding URL");
        }
    }

    /**
     * Invokes the success callback if still set, then clears both so neither fires again for this
     * request; a React Native callback may be invoked only once.
     */
    void complete(String result) {
        if (this.callback != null) {
            this.callback.invoke(result);
        }
        this.callback = null;
        this.error = null;
    }

    /**
     * Counterpart of complete for the error callback, clearing both fields the same way.
     */
    void fail(String error) {
        if (this.error != null) {
            this.error.invoke(error);
        }
        this.error = null;
        this.callback = null;
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.Camera.
        return "Camera";
    }
}
