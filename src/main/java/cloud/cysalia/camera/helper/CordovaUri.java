package cloud.cysalia.camera.helper;

import android.net.Uri;

/**
 * A picture or video the camera wrote, held by its file:// Uri. The Uri is what goes back to
 * JavaScript, the path is what File and ExifInterface open.
 */
public class CordovaUri {

    /**
     * Never replaced, so the Uri and the path always name the same file.
     */
    private final Uri fileUri;

    public CordovaUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public Uri getFileUri() {
        return this.fileUri;
    }

    /**
     * The decoded path of the Uri, so "file:///data/a%20b.jpg" gives "/data/a b.jpg".
     */
    public String getFilePath() {
        return this.fileUri.getPath();
    }
}
