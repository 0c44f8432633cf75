package cloud.cysalia.camera.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers for capture files in the cache and for copying them into the phone's gallery.
 */
public class FileHelper {

    // LOG TAG
    private static String LOG_TAG = "FileHelper";

    /**
     * The public folders the phone's gallery shows. A file already inside one is not saved again.
     */
    private static final String[] GALLERY_DIRECTORIES = {
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_PICTURES
    };

    /**
     * Bound by init. The cache directory, the content resolver and the gallery are all reached
     * through it, so init must run before any other method here.
     */
    private static Activity activity;

    public static void init(Activity activity) {
        // A later init replaces the activity used by every method.
        FileHelper.activity = activity;
    }

    /**
     * The captures folder inside the app's cache directory, made when missing. The path ends with
     * "/", so callers append a file name to it.
     */
    public static String getTempCacheDirectory() {
        File directory = new File(activity.getCacheDir(), "captures");
        // The result of mkdirs is not checked; it is false when the folder already exists.
        directory.mkdirs();

        return directory.getAbsolutePath() + "/";
    }

    /**
     * Deletes every file in the captures folder, including results handed out by earlier
     * sessions.
     */
    public static void clearCache() {
        // listFiles gives null when the folder cannot be listed. Failed deletes, a non-empty
        // subfolder among them, are ignored.
        File[] files = new File(getTempCacheDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A new file in the captures folder. Nothing is written to disk yet. The name carries
     * System.nanoTime, so files made one after another never share a name.
     */
    public static File createTempCaptureFile(int encodingType) {
        return createTempCaptureFile(encodingType, "IMG_" + System.nanoTime());
    }

    /**
     * @param encodingType 0 gives a .jpg file, any other value a .png file
     * @param fileName the name without extension
     */
    public static File createTempCaptureFile(int encodingType, String fileName) {
        // createTempCaptureFile(1, "a") gives the captures path plus "a.png".
        String extension = encodingType == 0 ? ".jpg" : ".png";

        return new File(getTempCacheDirectory() + fileName + extension);
    }

    public static File createVideoFile() {
        return new File(getTempCacheDirectory() + "VID_" + System.nanoTime() + ".mp4");
    }

    /**
     * "file:///storage/a.jpg" gives "/storage/a.jpg". Anything else is returned as it is, and the
     * path is not decoded, so "%20" stays.
     */
    public static String stripFileProtocol(String uriString) {
        if (uriString.startsWith("file://")) {
            return uriString.substring("file://".length());
        }

        return uriString;
    }

    /**
     * The MIME type of a path or URI by its extension, in any letter case, or "" when the phone
     * knows no type for it.
     */
    public static String getMimeType(String uriString) {
        // With no dot, lastIndexOf gives -1 and the whole string is looked up as the extension.
        String extension = uriString.substring(uriString.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return mimeType != null ? mimeType : "";
    }

    /**
     * Opens a content:// URI through the content resolver. A file:// URI or a plain path is
     * opened as a file.
     */
    public static InputStream getInputStreamFromUriString(String uriString) throws IOException {
        if (uriString.startsWith("content://")) {
            return activity.getContentResolver().openInputStream(Uri.parse(uriString));
        }

        // Percent escapes are kept, so an encoded path may name a file that does not exist.
        return new FileInputStream(stripFileProtocol(uriString));
    }

    /**
     * False for a file that does not exist or that already lies in one of the gallery's folders.
     */
    public static boolean shouldSaveToGallery(File file) {
        if (!file.exists()) {
            return false;
        }

        String path = file.getAbsolutePath();
        for (String directory : GALLERY_DIRECTORIES) {
            // The trailing "/" keeps a folder such as "DCIMx" from counting as inside DCIM.
            if (path.startsWith(Environment.getExternalStoragePublicDirectory(directory).getAbsolutePath() + "/")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies a picture into the phone's Pictures collection.
     *
     * @return the content:// URI of the new entry (from Q on) or the file:// URI of the copy
     * (before), "" when the copy failed
     */
    public static String saveToPhotoAlbum(File file) {
        return saveToGallery(file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES);
    }

    /**
     * Copies a video into the phone's Movies collection. Answers as saveToPhotoAlbum.
     */
    public static String saveToVideoGallery(File file) {
        return saveToGallery(file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES);
    }

    private static String saveToGallery(File file, Uri collection, String directory) {
        try {
            // From Q on, MediaStore places the entry under RELATIVE_PATH, as
            // CameraHelper.insertToGallery does. Before Q, the file is copied into the public
            // folder and the media scanner is told about it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                // "" when the name has no known extension.
                values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);

                Uri uri = activity.getContentResolver().insert(collection, values);
                copy(file, activity.getContentResolver().openOutputStream(uri));

                return uri.toString();
            }

            // A file of the same name in the public folder is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), file.getName());
            target.getParentFile().mkdirs();
            copy(file, new FileOutputStream(target));
            // Runs after copy has closed the stream, so the scanner sees the whole file.
            CameraHelper.getInstance().refreshGallery(Uri.fromFile(target));

            return Uri.fromFile(target).toString();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to save to the gallery: " + e.toString());
            // Failure is reported as "" and not thrown.
            return "";
        }
    }

    /**
     * Copies the file into the stream and closes the stream.
     */
    private static void copy(File file, OutputStream os) throws IOException {
        // Both streams are closed, the input first, even when read or write throws.
        try (os; InputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }
}
