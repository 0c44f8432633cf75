package cloud.cysalia.camera.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraHelper {

    /**
     * Compared with == in setCameraSize, so it must stay computed the same way as the per-size
     * ratio there.
     */
    public static final float DEFAULT_ASPECT_RATIO = 4 / (float) 3;

    // LOG TAG
    private static String LOG_TAG = "CameraHelper";

    private static CameraHelper cameraHelper = null;

    private Context context;

    private int encodingType;           // Compression format (JPEG, PNG)
    private int targetWidth;            // Desired width of the image
    private int targetHeight;           // Desired height of the image
    private boolean saveToPhotoAlbum;   // Save the image to the photo album on the device
    private boolean correctOrientation; // Should the pictures orientation be corrected
    private int mQuality;

    private CameraHelper() {

    }

    public void setCameraSize(Camera mCamera) {
        Camera.Parameters param;
        param = mCamera.getParameters();

        List<Camera.Size> psize = param.getSupportedPictureSizes();
        List<Camera.Size> vsizes = param.getSupportedPreviewSizes();

        //get preview and picture heights , find a match
        Camera.Size bestSize = null;
        Camera.Size bestSizePreview = null;

        for (Camera.Size size : psize) {
            float aspectRatio = size.width / (float) size.height;

            // && binds tighter than ||, so this keeps the first exact 4:3 size and then any wider
            // 4:3 size. The ratio is compared by float equality, so it matches only sizes whose
            // quotient rounds to the same float as 4/3, such as 640x480 or 1024x768.
            if ((bestSize == null && aspectRatio == DEFAULT_ASPECT_RATIO)
                    || (bestSize != null && aspectRatio == DEFAULT_ASPECT_RATIO) && size.width > bestSize.width
            ) {
                bestSize = size;
            }
        }

        for (Camera.Size sizep : vsizes) {
            float aspectRatio = sizep.width / (float) sizep.height;

            if ((bestSizePreview == null && aspectRatio == DEFAULT_ASPECT_RATIO)
                    || (bestSizePreview != null && aspectRatio == DEFAULT_ASPECT_RATIO) && sizep.width > bestSizePreview.width
            ) {
                bestSizePreview = sizep;
            }
        }

        // When no supported size is exactly 4:3, the first listed size is used.
        if (bestSize == null) {
            bestSize = psize.get(0);
        }

        if (bestSizePreview == null) {
            bestSizePreview = vsizes.get(0);
        }

        param.setPictureSize(bestSize.width, bestSize.height);
        param.setPreviewSize(bestSizePreview.width, bestSizePreview.height);

        mCamera.setParameters(param);

    }

    /**
     * Created on first call and then the same instance is returned. init must run before any
     * method that uses context.
     */
    public static CameraHelper getInstance() {
        if (cameraHelper == null) {
            cameraHelper = new CameraHelper();
        }

        return cameraHelper;
    }

    public static synchronized Bitmap getThumbnail(File imageFile, int width, int height) {
        FileInputStream fis = null;
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            fis = new FileInputStream(imageFile);
            BitmapFactory.decodeFile(imageFile.getPath(), options);
            options.inSampleSize = CameraHelper.calculateSampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;

            // extractThumbnail center-crops to exactly width x height. A missing file returns
            // null.
            bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(fis, null, options), width, height);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Exception while closing file input stream.");
                }
            }
        }

        return bitmap;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Takes the values from the options object and puts them in the operational parameters.
     *
     * @param options the options object
     */
    public void setArguments(JSONObject options) throws JSONException {
        // All six keys are required. Fields are assigned in order, so a missing key throws after
        // the earlier fields have already been overwritten.
        this.encodingType        = options.getInt("encodingType");
        this.targetWidth         = options.getInt("targetWidth");
        this.targetHeight        = options.getInt("targetHeight");
        this.saveToPhotoAlbum    = options.getBoolean("saveToPhotoAlbum");
        this.correctOrientation  = options.getBoolean("correctOrientation");
        // Fields are set to -1 when no resize is wanted and mQuality is 100 when no compression is
        // wanted, which triggers the fast path in processResultFromCamera.
        this.mQuality = options.getInt("mQuality");
    }

    /**
     * Adds picture to gallery.
     *
     * @param title of the picture
     * @param bitmap to add to gallery
     * @param orientation is the picture orientation
     * @throws IOException
     */
    public void insertToGallery(String title, Bitmap bitmap, String orientation) throws IOException {
        // RELATIVE_PATH exists only from Q on. On older versions this method writes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.Images.Media.ORIENTATION, orientation);

            Uri uri = this.context.getContentResolver().insert(collection, values);
            OutputStream out = this.context.getContentResolver().openOutputStream(uri);
            // The MIME type is image/png, so the data is always PNG, and mQuality has no effect on
            // it.
            bitmap.compress(Bitmap.CompressFormat.PNG, mQuality, out);
            out.close();
        }
    }

    public String getPicturesPathFor(File sourceFile) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs makes sure the public Pictures directory exists. This only builds a path from the
        // source file name and copies nothing.
        path.mkdirs();

        return path.getAbsolutePath() + "/" + sourceFile.getName();
    }

    /**
     * Notifies the MediaScanner to scan the media file and then updates the gallery
     * to display the media.
     *
     * @param contentUri the content URI to the media file
     */
    public void refreshGallery(Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        mediaScanIntent.setData(contentUri);
        // Also sent after deletions, so the gallery drops entries for files that no longer exist.
        this.context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Processes the result from the camera.
     * @param cordovaUri
     * @return A pair containing the success flag and the image path or an error message
     */
    public Pair<Boolean, String> processResultFromCamera(CordovaUri cordovaUri) throws IOException {
        int orientation;
        // EXIF is read from the source before any re-encoding, because Bitmap.compress does not
        // carry metadata over.
        ExifHelper exif = new ExifHelper();
        String sourceImagePath = cordovaUri.getFilePath();

        try {
            // Create an ExifHelper to save the exif data that is lost during compression
            exif.createInFile(sourceImagePath);
            exif.readExifData();

            orientation = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
            return new Pair<>(false, e.getMessage());
        }

        // Default size and quality without orientation correction or saving to the album: copy
        // the original image as is
        if (targetHeight == -1 && targetWidth == -1 && mQuality == 100
                && !correctOrientation && !saveToPhotoAlbum
        ) {
            Uri uriTemp = Uri.fromFile(FileHelper.createTempCaptureFile(this.encodingType, System.currentTimeMillis() + ""));

            writeUncompressedImage(cordovaUri.getFileUri(), uriTemp);

            return new Pair<>(true, uriTemp.toString());
        }

        Uri uri = null;
        String fileName = System.currentTimeMillis() + "";
        uri = Uri.fromFile(FileHelper.createTempCaptureFile(this.encodingType, fileName));

        Bitmap bitmap = null;
        try {
            bitmap = getScaledAndRotatedBitmap(sourceImagePath);
        } catch (Exception e) {
            return new Pair<>(false, e.getLocalizedMessage());
        }

        if (bitmap == null) {
            Log.d(LOG_TAG, "Bitmap is null or empty.");
            return new Pair<>(false, "Unable to create bitmap.");
        }

        // Before Q, the output uri is switched to the public Pictures path, so the compressed
        // image is written there instead of to the temp file. From Q on, a PNG copy goes to
        // MediaStore and the temp file is still the result.
        if (this.saveToPhotoAlbum) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore takes the turn in degrees; a corrected bitmap is already upright.
                insertToGallery(fileName, bitmap, this.correctOrientation ? "0" : String.valueOf(orientation));
            } else {
                File toGallery = new File(cordovaUri.getFilePath());

                uri = Uri.fromFile(new File(getPicturesPathFor(toGallery)));
            }
        }

        // Add compressed version of captured image to returned media store Uri
        OutputStream os = this.context.getContentResolver().openOutputStream(uri);
        // encodingType 0 selects JPEG. Any other value selects PNG, and PNG ignores the quality
        // argument.
        Bitmap.CompressFormat compressFormat = (this.encodingType == 0) ?
                Bitmap.CompressFormat.JPEG :
                Bitmap.CompressFormat.PNG;

        bitmap.compress(compressFormat, mQuality, os);
        // The stream is closed before EXIF is written back to the same path, so the compressed
        // file is complete first.
        os.close();

        // Restore exif data to file
        if (this.encodingType == 0) {
            String exifPath = uri.getPath();

            // Reset orientation once the pixels have been turned upright
            if (this.correctOrientation && orientation != ExifInterface.ORIENTATION_NORMAL) {
                exif.resetOrientation();
            }

            exif.createOutFile(exifPath);
            exif.writeExifData();
        }

        String resultPath = uri.toString();
        if (this.saveToPhotoAlbum &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            refreshGallery(Uri.parse(resultPath));
        }

        // This recycles the bitmap and deletes the original capture, so neither may be used after
        // this point.
        this.cleanup(cordovaUri.getFileUri(), bitmap);

        return new Pair<>(true, resultPath);
    }

    /**
     * In the special case where the default width, height and quality are unchanged
     * we just write the file out to disk saving the expensive Bitmap.compress function.
     *
     * @param fis
     * @param target
     * @throws IOException
     */
    private void writeUncompressedImage(InputStream fis, Uri target) throws IOException {
        OutputStream os = null;

        try {
            os = this.context.getContentResolver().openOutputStream(target);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1){
                os.write(buffer, 0, len);
            }
            os.flush();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Exception while closing output stream.");
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Exception while closing file input stream.");
                }
            }
        }
    }

    /**
     * In the special case where the default width, height and quality are unchanged
     * we just write the file out to disk saving the expensive Bitmap.compress function.
     *
     * @param origin to copy from.
     * @param target to copy to.
     * @throws IOException
     */
    private void writeUncompressedImage(Uri origin, Uri target) throws IOException {
        FileInputStream fis = new FileInputStream(FileHelper.stripFileProtocol(origin.toString()));

        writeUncompressedImage(fis, target);
    }

    /**
     * Performs cleanup on the photographic assets.
     *
     * @param originalUri
     * @param rotatedBitmap
     */
    private void cleanup(Uri originalUri, Bitmap rotatedBitmap) {
        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
        }

        File file = new File(FileHelper.stripFileProtocol(originalUri.toString()));

        // The gallery is refreshed only when the delete succeeded.
        if (!file.delete()) {
            Log.d(LOG_TAG, "Error cleaning up file at: " + originalUri.toString());
        } else {
            CameraHelper.getInstance().refreshGallery(Uri.fromFile(file));
        }
    }

    /**
     * Gets the scaled and rotated a Bitmap according to the desired width and height
     * of the final image and the orientation in which it was taken.
     *
     * @param fileUrl
     * @return
     * @throws Exception
     */
    private Bitmap getScaledAndRotatedBitmap(String fileUrl) throws Exception {
        // If no new width or height were specified, and orientation is not needed return the original bitmap
        if (this.targetWidth <= 0 && this.targetHeight <= 0 && !this.correctOrientation) {
            InputStream fileStream = null;
            Bitmap image;
            try {
                fileStream = FileHelper.getInputStreamFromUriString(fileUrl);
                image = BitmapFactory.decodeStream(fileStream);
            } catch (OutOfMemoryError | Exception e) {
                throw e;
            } finally {
                // Always close
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "Exception while closing file input stream.");
                    }
                }
            }

            return image;
        }

        BitmapFactory.Options options = null;
        InputStream fileStream = null;
        Bitmap unscaledBitmap;

        // Image rotation in degrees from the photo's EXIF orientation value
        int rotate = 0;

        File tmpTargetImage = null;
        Uri tmpTargetUri = null;

        try {
            // Get input stream to copy exif image to temp path
            InputStream inputStream = FileHelper.getInputStreamFromUriString(fileUrl);
            if (inputStream != null) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "tmp_" + timeStamp + (this.encodingType == 0 ? ".jpg" : ".png");

                tmpTargetImage = new File(FileHelper.getTempCacheDirectory() + imageFileName);
                tmpTargetUri = Uri.fromFile(tmpTargetImage);
                writeUncompressedImage(inputStream, tmpTargetUri);

                // Read Exif data and rotate
                try {
                    String mimeTypeOfExtLowerCase = FileHelper.getMimeType(fileUrl.toString());
                    boolean isImage = "image/jpeg".equalsIgnoreCase(mimeTypeOfExtLowerCase);

                    if (isImage) {
                        String strDestPath = tmpTargetUri.toString().replace("file://", "");

                        // Create an ExifHelper for the temporary copy
                        ExifHelper exif = new ExifHelper();
                        exif.createInFile(strDestPath);

                        int orientation;
                        if (this.correctOrientation) {
                            ExifInterface exifInterface = new ExifInterface(strDestPath);
                            // A missing tag reads as 0, which exifToDegrees maps to no rotation.
                            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            rotate = exifToDegrees(orientation);
                        }
                    }
                } catch (Exception e) {
                    // Any EXIF failure falls back to no rotation, and the image is still scaled.
                    Log.w(LOG_TAG, "Unable to read Exif data: " + e.toString());
                    rotate = 0;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while getting input stream: " + e.toString());
            return null;
        }

        try {
            // figure out the original width and height of the image
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            try {
                fileStream = FileHelper.getInputStreamFromUriString(tmpTargetUri.toString());

                BitmapFactory.decodeStream(fileStream, null, options);
            } finally {
                // Always close
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "Exception while closing file input stream.");
                    }
                }
            }

            // A zero size from the bounds-only decode means the copy could not be read as an
            // image, and the method returns null instead of decoding.
            if (options.outWidth == 0 || options.outHeight == 0) {
                return null;
            }

            // When no target size was given, use the original image size
            if (this.targetWidth <= 0 && this.targetHeight <= 0) {
                // This writes into the shared instance's fields, so the image size stays as the
                // target for later calls until setArguments runs again.
                this.targetWidth = options.outWidth;
                this.targetHeight = options.outHeight;
            }

            // determine the correct aspect ratio
            int[] dimensions = new int[] { options.outWidth, options.outHeight };
            // Rotate the bitmap if possible/necessary, for the purposes of fitting
            if (rotate == 90 || rotate == 270) {
                dimensions = new int[] { options.outHeight, options.outWidth };
            }

            int[] widthHeight = calculateAspectRatio(dimensions[0], dimensions[1]);
            options.inJustDecodeBounds = false;
            // The sample size comes from the same swapped dimensions, so it stays valid for the
            // unrotated decode. Example: 4000x3000 with rotate 90 and target 600x800 gives
            // dimensions 3000x4000 and a sample size of 4000 / 800 = 5.
            options.inSampleSize = calculateSampleSize(dimensions[0], dimensions[1], widthHeight[0], widthHeight[1]);

            // Load an unscaled bitmap
            try {
                fileStream = FileHelper.getInputStreamFromUriString(tmpTargetUri.toString());

                unscaledBitmap = BitmapFactory.decodeStream(fileStream, null, options);
            } finally {
                // Always close
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "Exception while closing file input stream.");
                    }
                }
            }

            if (unscaledBitmap == null) {
                return null;
            }

            // Target size of the unrotated bitmap, swapped back for sideways rotations
            int newWidth = widthHeight[0];
            int newHeight = widthHeight[1];
            if (rotate == 90 || rotate == 270) {
                newWidth = widthHeight[1];
                newHeight = widthHeight [0];
            }

            // Generate a bitmap with scaling applied
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, newWidth, newHeight, true);
            // createScaledBitmap can return the same instance when no resize is needed. Recycling
            // it then would recycle the bitmap being returned.
            if (scaledBitmap != unscaledBitmap) {
                unscaledBitmap.recycle();
            }

            // orientation
            if (correctOrientation && rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            }

            return scaledBitmap;
        } finally {
            //Delete tmp image
            if(tmpTargetImage != null) {
                tmpTargetImage.delete();

                // Notify MediaScanner about the removed image
                CameraHelper.getInstance().refreshGallery(Uri.fromFile(tmpTargetImage));
            }
        }
    }

    private int exifToDegrees(int exifOrientation) {
        // Only the three pure rotations map to degrees. Every other value, including mirrored
        // orientations, returns ORIENTATION_UNDEFINED, which is 0 and so means no rotation.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
        else { return ExifInterface.ORIENTATION_UNDEFINED; }
    }

    /**
     * Maintain the aspect ratio so the resulting image does not look smooshed
     *
     * @param origWidth
     * @param origHeight
     * @return
     */
    private int[] calculateAspectRatio(int origWidth, int origHeight) {
        int newWidth = targetWidth;
        int newHeight = targetHeight;

        // If no new width or height were specified return the original bitmap
        if (newWidth <= 0 && newHeight <= 0) {
            newWidth = origWidth;
            newHeight = origHeight;
        }
        // Only the width was specified
        else if (newWidth > 0 && newHeight <= 0) {
            // Only width given: the height follows the original ratio. Example: target width 800
            // on a 4000x3000 original gives 600.
            newHeight = (int)((newWidth / (double)origWidth) * origHeight);
        }
        // only the height was specified
        else if (newWidth <= 0 && newHeight > 0) {
            newWidth = (int)((newHeight / (double)origHeight) * origWidth);
        }
        // If the user specified both a positive width and height
        // (potentially different aspect ratio) then the width or height is
        // scaled so that the image fits while maintaining aspect ratio.
        // Alternatively, the specified width and height could have been
        // kept and Bitmap.SCALE_TO_FIT specified when scaling, but this
        // would result in whitespace in the new image.
        else {
            double newRatio = newWidth / (double)newHeight;
            double origRatio = origWidth / (double)origHeight;

            if (origRatio > newRatio) {
                // Both given: the side that would overflow is shrunk. Example: an 800x800 box with
                // a 4000x3000 original gives 800x600. Equal ratios keep both targets.
                newHeight = (newWidth * origHeight) / origWidth;
            } else if (origRatio < newRatio) {
                newWidth = (newHeight * origWidth) / origHeight;
            }
        }

        return new int[] { newWidth, newHeight };
    }

    public File storeImage(Bitmap bitmap, File input, File output) throws IOException {
        String name = input.getName();
        // The input name must contain a dot. Otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String fileType = name.substring(name.lastIndexOf('.'));
        OutputStream fos = new FileOutputStream(output);

        // The format follows the input extension. Anything other than .png, in any letter case, is
        // written as JPEG.
        if(fileType.compareToIgnoreCase(".png") == 0) {
            bitmap.compress(Bitmap.CompressFormat.PNG, mQuality, fos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, fos);
        }
        fos.flush();
        fos.close();

        // Copy Exif data from the input to the output file
        String mimeTypeOfExtLowerCase = FileHelper.getMimeType(Uri.fromFile(input).toString());
        boolean isImage = mimeTypeOfExtLowerCase.equalsIgnoreCase("image/jpeg");

        // EXIF is copied only for JPEG input, and only after the output stream is closed.
        if (isImage) {
            ExifHelper exif = new ExifHelper();
            exif.createInFile(input.getAbsolutePath());
            exif.readExifData();

            exif.createOutFile(output.getAbsolutePath());
            exif.writeExifData();
        }

        return output;
    }

    /**
     * Re-calculate a scale according to width and height of image provided.
     *
     * @param imgWidth to determine aspect ratio.
     * @param imgHeight to determine aspect ratio.
     * @return result of calculation
     */
    public float calculateScale(int imgWidth, int imgHeight) {
        float scale = 1.0f;
        // Only downscales, so the result is never above 1.0. Example: targetWidth 1000 and
        // targetHeight 0 on a 4000-wide image give 0.25.
        if(this.targetWidth > 0 || this.targetHeight > 0) {
            if (this.targetHeight == 0 && (this.targetWidth < imgWidth)) {
                scale = this.targetWidth / (float) imgWidth;
            }
            else if (this.targetWidth == 0 && (this.targetHeight < imgHeight)) {
                scale = this.targetHeight / (float) imgHeight;
            }
            else {
                // If the user specified both a positive width and height
                // (potentially different aspect ratio) then the width or height is
                // scaled so that the image fits while maintaining aspect ratio.
                // Alternatively, the specified width and height could have been
                // kept and Bitmap.SCALE_TO_FIT specified when scaling, but this
                // would result in whitespace in the new image.
                float widthScale = 1.0f, heightScale = 1.0f;
                if(this.targetWidth > 0 && this.targetWidth < imgWidth) {
                    widthScale = this.targetWidth / (float) imgWidth;
                }
                if(this.targetHeight > 0 && this.targetHeight < imgHeight) {
                    heightScale = this.targetHeight / (float) imgHeight;
                }
                scale = widthScale < heightScale ? widthScale : heightScale;
            }
        }

        return scale;
    }

    /**
     * Re-calculate sample size according to image width, height, targetWidth and targetHeight values.
     *
     * @param imgWidth to determine sampleSize
     * @param imgHeight to determine sampleSize
     * @param targetWidth to determine sampleSize
     * @param targetHeight to determine sampleSize
     * @return result of calculation
     */
    private static int calculateSampleSize(int imgWidth, int imgHeight, int targetWidth, int targetHeight) {
        int sampleSize = 1;
        // Divides by whichever side limits the fit and truncates. Example: 4000x3000 into 800x600
        // has equal ratios, so the else branch gives 3000 / 600 = 5. Both targets must be nonzero,
        // or the integer division throws ArithmeticException. An image smaller than the target
        // gives 0, which BitmapFactory treats as 1.
        if((float) imgWidth / (float) imgHeight > (float) targetWidth / (float) targetHeight) {
            sampleSize = imgWidth / targetWidth;
        } else {
            sampleSize = imgHeight / targetHeight;
        }

        return sampleSize;
    }

    /**
     *
     * @param fileUrl to load bitmap from
     * @param degree to rotate image around
     * @param targetWidth is desired width
     * @param targetHeight is desired height
     * @return rotated and scaled bitmap image
     * @throws IOException exception
     */
    public Bitmap getBitmap(String fileUrl, int degree, int targetWidth, int targetHeight) throws IOException {
        InputStream fileStream = null;
        Bitmap unscaledBitmap;
        try {
            fileStream = FileHelper.getInputStreamFromUriString(fileUrl);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Both targets must be positive for sampling. Otherwise the whole image is decoded at
            // full size.
            if(targetWidth > 0 && targetHeight > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fileStream, null, options);
                fileStream.close();
                // If the bounds could not be read, the sample size stays at its default and the
                // full image is decoded.
                if(options.outWidth != 0 && options.outHeight != 0) {
                    options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight);
                }
                // The bounds pass consumed the first stream, so a fresh one is opened for the real
                // decode.
                fileStream = FileHelper.getInputStreamFromUriString(fileUrl);
                options.inJustDecodeBounds = false;
            }
            unscaledBitmap = BitmapFactory.decodeStream(fileStream, null, options);

            // Add rotation
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(degree);
                unscaledBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
            }

        } catch (OutOfMemoryError e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Always close
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Exception while closing file input stream.");
                }
            }
        }

        return unscaledBitmap;
    }

    /**
     * Only the bounds fields are filled in. If opening fails, the options are still returned, so
     * callers must check outWidth and outHeight.
     */
    public BitmapFactory.Options getBitmapInfo(String fileUrl) {
        BitmapFactory.Options options = null;
        InputStream fileStream = null;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            fileStream = FileHelper.getInputStreamFromUriString(fileUrl);

            BitmapFactory.decodeStream(fileStream, null, options);
        } catch (IOException e) {
            Log.d(LOG_TAG, "Exception while opening file input stream.");
        } finally {
            // Always close
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Exception while closing file input stream.");
                }
            }
        }

        return options;
    }

    /**
     * Converts milliseconds to a MM:SS formatted time string
     *
     * @param ms milliseconds
     * @return MM:SS formatted time
     */
    public static String msToMMSS(long ms) {
        // Minutes are not capped at 59. Example: 125000 ms gives "02:05", and 3725000 ms gives
        // "62:05".
        int secondsTotal = (int) (ms / 1000);
        int minutes = secondsTotal / 60;
        int seconds = secondsTotal % 60;

        // Make sure it has a leading zero
        String minuteString = String.format("%02d", minutes);
        String secondString = String.format("%02d", seconds);

        return minuteString + ":" + secondString;
    }
}
