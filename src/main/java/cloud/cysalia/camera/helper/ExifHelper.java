package cloud.cysalia.camera.helper;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries the EXIF attributes of a picture over a re-encode. Bitmap.compress writes no EXIF, so
 * the attributes are read from the in-file before and written onto the out-file after.
 */
public class ExifHelper {

    /**
     * The attributes carried over. The pixel size is left out, because the out-file is usually
     * scaled.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE
    };

    /**
     * Null until createInFile and createOutFile run; readExifData needs the in-file, writeExifData
     * the out-file.
     */
    private ExifInterface inFile = null;
    private ExifInterface outFile = null;

    // Tag name to its text, only for the tags the in-file has
    private final Map<String, String> attributes = new HashMap<>();

    public void createInFile(String filePath) throws IOException {
        this.inFile = new ExifInterface(filePath);
    }

    public void createOutFile(String filePath) throws IOException {
        this.outFile = new ExifInterface(filePath);
    }

    /**
     * The map is never cleared, so reading a second in-file keeps tags that only the first one
     * had.
     */
    public void readExifData() {
        for (String tag : TAGS) {
            String value = this.inFile.getAttribute(tag);
            // Missing tags are not set on the out-file, which keeps its own value for them.
            if (value != null) {
                this.attributes.put(tag, value);
            }
        }
    }

    /**
     * Sets the attributes read from the in-file on the out-file and rewrites it.
     */
    public void writeExifData() throws IOException {
        for (Map.Entry<String, String> attribute : this.attributes.entrySet()) {
            this.outFile.setAttribute(attribute.getKey(), attribute.getValue());
        }

        // Rewrites the out-file on disk; nothing changes there before this call.
        this.outFile.saveAttributes();
    }

    /**
     * The clockwise rotation, in degrees, that shows the picture upright. A missing tag, normal
     * and the mirrored orientations give 0, as in CameraHelper.exifToDegrees.
     */
    public int getOrientation() {
        String raw = getRawOrientation();
        // Orientation text that is not a number throws NumberFormatException.
        int orientation = raw == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(raw);

        // EXIF values 6, 3 and 8 give 90, 180 and 270.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
        else { return 0; }
    }

    /**
     * The orientation tag's own text, such as "6", or null when the in-file has none.
     */
    public String getRawOrientation() {
        return this.attributes.get(ExifInterface.TAG_ORIENTATION);
    }

    /**
     * For a picture whose pixels were already rotated upright: writeExifData then stores normal.
     */
    public void resetOrientation() {
        // Only the map changes, to "1"; the out-file gets it on the next writeExifData.
        this.attributes.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }
}
