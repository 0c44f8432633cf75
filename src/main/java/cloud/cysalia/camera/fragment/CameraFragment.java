/*
 * Drives a full-screen camera screen for photo and video capture on the legacy
 * android.hardware.Camera API and returns the results to the host activity. newInstance reads
 * options from the activity's intent, onResume opens the camera off the UI thread and installs a
 * CameraPreview, and setPictureMode or setVideoMode rewires the single capture button. Photos go
 * from takePicture through an AsyncTask that saves and processes the JPEG into captureFiles, while
 * videos go through MediaRecorder with a MediaTimer whose notifications stop recording. The
 * cameraReady and processing flags gate capture taps, and captureFiles is shared with the picker
 * and viewer screens, whose answers arrive in onActivityResult.
 */
package cloud.cysalia.camera.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.activity.PicturePickerActivity;
import cloud.cysalia.camera.activity.VideoPlayerActivity;
import cloud.cysalia.camera.component.CameraPreview;
import cloud.cysalia.camera.component.FocusIndicatorView;
import cloud.cysalia.camera.helper.CameraHelper;
import cloud.cysalia.camera.helper.CordovaUri;
import cloud.cysalia.camera.helper.ExifHelper;
import cloud.cysalia.camera.helper.FileHelper;
import cloud.cysalia.camera.helper.MediaTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation") // for Camera
public class CameraFragment extends Fragment implements Observer {
    /**
     * Observable recording flag; setChanged must come before notifyObservers because
     * java.util.Observable only notifies while its changed flag is set, and each notification
     * carries the new boolean value.
     */
    public static class VideoCaptureState extends Observable {
        boolean recording = false;

        void setRecording(boolean r) {
            recording = r;
            setChanged();
            notifyObservers(r);
        }

        /**
         * Autoboxed from a primitive field, so the result is never null.
         */
        Boolean isRecording() {
            return recording;
        }
    }

    private static final String LOG_TAG = "CameraFragment";

    // Media types
    private static final int PICTURE = 0;
    private static final int VIDEO = 1;

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so the picker
     * and the media viewer need distinct values.
     */
    private static final int PICTURE_PICKER_REQUEST = 0;
    private static final int MEDIA_VIEWER_REQUEST = 1;

    /**
     * Assigned only in StartCameraTask.onPostExecute and set back to null in onPause after
     * release, which is why click handlers check it for null.
     */
    private Camera mCamera;

    private View mView;

    private Activity activity;

    public VideoCaptureState getVideoCaptureState() {
        return videoCaptureState;
    }

    private VideoCaptureState videoCaptureState;

    private int videoQuality;
    private long maxVideoDuration;

    /**
     * False while the camera is opening, while a picture is being taken and while recording; photo
     * taps and starting a recording are refused until it is true again.
     */
    private boolean cameraReady;
    /**
     * Processed photo files in capture order; the last element is the newest and supplies the
     * thumbnail.
     */
    private ArrayList<File> captureFiles;
    private int mediaType;

    /**
     * True from the takePicture call until the picture callback's onPostExecute, which keeps
     * updatePictures from redrawing the thumbnail mid-capture.
     */
    private boolean processing;

    /**
     * Gives the anonymous AsyncTask a reference to the fragment, where this would mean the task;
     * it becomes the image viewer's target fragment.
     */
    private CameraFragment self = this;

    private CameraPreview mPreview;
    private OrientationEventListener orientationListener;
    /**
     * Rotation in degrees, a multiple of 90, kept current by the orientation listener and applied
     * to both photos and video.
     */
    private int deviceOrientation = 90;

    private MediaRecorder mMediaRecorder;
    private MediaTimer mMediaTimer;
    private File videoFile;

    private boolean multiPhoto = false;
    /**
     * A value of zero or less means the photo count is not capped.
     */
    private int limit = 0;

    /**
     * Index into flashModes; it starts at 0, so the first tap moves from off to on.
     */
    private int flashModeIdx;
    private final String[] flashModes = {"off", "on", "auto"};

    private FocusIndicatorView focusIndicatorView;
    private ProgressBar zoomIndicatorView;

    /**
     * The options are stored straight into fields; the arguments bundle is left empty.
     */
    public static CameraFragment newInstance(Activity activity) {
        CameraFragment fragment = new CameraFragment();
        fragment.activity = activity;
        Intent intent = activity.getIntent();
        fragment.setArguments(new Bundle());

        fragment.processing = false;

        fragment.videoCaptureState = new VideoCaptureState();

        fragment.captureFiles = new ArrayList<>();
        fragment.mediaType = PICTURE;

        // User parameters
        fragment.maxVideoDuration = intent.getLongExtra("maxVideoDuration", 120000);
        // A missing extra gives 4, which falls to the default branch, so the effective default is
        // 480p; for example 2 maps to QUALITY_720P and any value outside 0 to 3 maps to 480p.
        int quality = intent.getIntExtra("videoQuality", 4);

        switch (quality) {
            case 0:
                fragment.videoQuality = CamcorderProfile.QUALITY_CIF;
                break;
            case 1:
                fragment.videoQuality = CamcorderProfile.QUALITY_480P;
                break;
            case 2:
                fragment.videoQuality = CamcorderProfile.QUALITY_720P;
                break;
            case 3:
                fragment.videoQuality = CamcorderProfile.QUALITY_1080P;
                break;
            default:
                fragment.videoQuality = CamcorderProfile.QUALITY_480P;
        }

        fragment.multiPhoto = intent.getBooleanExtra("multiPhoto", false);
        fragment.limit = intent.getIntExtra("limit", 0);

        return fragment;
    }

    /**
     * Opens the camera on a worker thread and finishes setup on the UI thread, where views may be
     * touched.
     */
    private class StartCameraTask extends AsyncTask <Object, Object, Camera> {
        // Create the Preview screen
        @Override
        protected Camera doInBackground(Object[] objects) {
            // Camera.open can block, which is why it runs in doInBackground.
            Camera cam = getCameraInstance();

            // Cleared before opening so capture taps are ignored until onPostExecute has a working
            // preview.
            cameraReady = false;

            if (cam == null) {
                fail("Camera is in use");
                return null;
            }

            final Camera.Parameters camParams = cam.getParameters();
            // Sets rotation 90 as a baseline; each picture tap overrides it with
            // deviceOrientation.
            camParams.set("rotation", 90);
            cam.setParameters(camParams);
            CameraHelper.getInstance().setCameraSize(cam);

            return cam;
        }

        @Override
        protected void onPostExecute(Camera cam) {
            // A null result means fail already logged the error and finished the activity.
            if (cam != null) {
                mCamera = cam;
                mCamera.startPreview();
                if (!cameraReady) {
                    cameraReady = true;
                    // The preview view is rebuilt around the new Camera object, since the previous
                    // one was released in onPause.
                    mPreview = new CameraPreview(getContext(), mCamera, focusIndicatorView, zoomIndicatorView);
                    FrameLayout preview = mView.findViewById(FakeR.getId("camera_preview", "id"));
                    // Removes any preview left from an earlier resume so only one surface stays in
                    // the frame.
                    preview.removeAllViews();
                    preview.addView(mPreview);
                }
            }
        }
    }

    private void startPreview() {
        new StartCameraTask().execute();
    }

    /**
     * Wires the flash and capture buttons for photos and restores the photo-only views; it ends by
     * stopping any recording without keeping the file, which also marks the camera ready.
     */
    public void setPictureMode() {
        final ImageView toggleFlashButton = mView.findViewById(FakeR.getId("flash_button", "id"));
        toggleFlashButton.setVisibility(View.VISIBLE);
        toggleFlashButton.setOnClickListener( v -> {
            if (!cameraReady || processing || mCamera == null) return;
            try {
                // Cycles off, on, auto and back: at index 2 the length check wraps to 0, otherwise
                // the index grows by one.
                flashModeIdx = flashModeIdx == flashModes.length - 1 ? 0 : flashModeIdx + 1;
                String newFlash = flashModes[flashModeIdx];
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(newFlash);
                mCamera.setParameters(parameters);
                if (newFlash.equals(Camera.Parameters.FLASH_MODE_OFF))
                    toggleFlashButton.setImageResource(FakeR.getId("ic_flash_off", "drawable"));
                else if (newFlash.equals(Camera.Parameters.FLASH_MODE_ON))
                    toggleFlashButton.setImageResource(FakeR.getId("ic_flash_on", "drawable"));
                else if (newFlash.equals(Camera.Parameters.FLASH_MODE_AUTO))
                    toggleFlashButton.setImageResource(FakeR.getId("ic_flash_auto", "drawable"));
            } catch (RuntimeException e) {
                // setParameters throws a RuntimeException when the device rejects a mode; the
                // message is printed and the icon keeps its old image.
                System.out.println(e.getMessage());
            }
        });

        Camera.PictureCallback pictureTakenCallback = getPictureTakenCallback();

        ImageView takePictureButton = mView.findViewById(FakeR.getId("take_picture_btn", "id"));
        takePictureButton.setOnClickListener(null); // In case the video listener was on the button
        takePictureButton.setImageResource(FakeR.getId("ic_photo_button", "drawable"));
        takePictureButton.setOnClickListener( v -> {
            if (!cameraReady || processing || mCamera == null) return;

            // Limit the amount of photos
            if (limit > 0 && captureFiles.size() >= limit) {
                // With limit 3 and three files already held, the tap shows the limit message with
                // the count and takes nothing.
                new AlertDialog.Builder(v.getContext())
                    .setMessage(getString(FakeR.getId("camera_maximum_selected", "string"), captureFiles.size()))
                    .setNegativeButton(android.R.string.ok, null)
                    .show();
                return;
            }

            try {
                Camera.Parameters camParams = mCamera.getParameters();
                // Rotation is read at tap time so the saved JPEG matches how the device is held
                // now.
                camParams.setRotation(deviceOrientation);
                mCamera.setParameters(camParams);

                // Together with processing, this blocks further taps until the picture callback
                // finishes.
                cameraReady = false;

                // Set thumbnail loader
                if (multiPhoto) {
                    // In multi-photo mode the thumbnail button is swapped for a spinner;
                    // updatePictures reverses this after processing.
                    mView.findViewById(FakeR.getId("new_picture_gallery_btn", "id")).setVisibility(View.INVISIBLE);
                    mView.findViewById(FakeR.getId("thumbnail_loader", "id")).setVisibility(View.VISIBLE);
                }
                processing = true;
                // Shutter and raw callbacks are null; only the JPEG callback is used.
                mCamera.takePicture(null, null, pictureTakenCallback);
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
                // Nothing was taken, so the next tap may try again.
                processing = false;
                cameraReady = true;
                mView.findViewById(FakeR.getId("thumbnail_loader", "id")).setVisibility(View.INVISIBLE);
                updatePictures();
            }
        });

        // Photo mode hides the recording timer and shows the thumbnail frame that setVideoMode
        // hides.
        mView.findViewById(FakeR.getId("recording_duration_container", "id")).setVisibility(View.INVISIBLE);
        mView.findViewById(FakeR.getId("thumbnail_frame", "id")).setVisibility(View.VISIBLE);

        updatePictures();

        mediaType = PICTURE;
        // Passing false discards any recording in progress; the call also sets cameraReady true
        // and re-enables the button.
        stopVideoRecording(false);
    }

    /**
     * Switches the capture button to start and stop recording and hides the flash, done and
     * thumbnail views.
     */
    public void setVideoMode() {
        final ImageView takePictureButton = mView.findViewById(FakeR.getId("take_picture_btn", "id"));
        mView.findViewById(FakeR.getId("flash_button", "id")).setVisibility(View.INVISIBLE);
        takePictureButton.setOnClickListener(null);

        mView.findViewById(FakeR.getId("camera_actionbar_done", "id")).setVisibility(View.GONE);

        if (mMediaTimer == null) {
            // Built once and registered with this fragment, so its notifications reach update,
            // which stops recording and opens the player.
            mMediaTimer = new MediaTimer(mView.findViewById(FakeR.getId("recording_current_duration", "id")), maxVideoDuration);
            mMediaTimer.addObserver(this);
        }

        mView.findViewById(FakeR.getId("recording_duration_container", "id")).setVisibility(View.VISIBLE);

        takePictureButton.setImageResource(FakeR.getId("ic_video_button", "drawable"));
        takePictureButton.setOnClickListener(v -> {
            // One button toggles: the recording flag decides whether the tap starts or stops.
            if (!videoCaptureState.isRecording()) {
                startVideoRecording();
            } else {
                stopVideoRecording(true);
            }
        });

        mView.findViewById(FakeR.getId("thumbnail_frame", "id")).setVisibility(View.GONE);

        mediaType = VIDEO;
    }

    // Method override

    @Override
    public void onPause() {
        super.onPause();
        // An active recording is stopped with notifyResult true, so the player opens with what was
        // recorded; the camera is then released and cameraReady stays false until onResume reopens
        // it.
        if (videoCaptureState.isRecording()) {
            stopVideoRecording(true);
        }

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        if (mPreview != null) {
            mPreview.release();
        }

        cameraReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        startPreview();
        // Runs after the camera task is queued and drops captured files that no longer exist on
        // disk.
        checkFiles();
    }

    private void checkFiles() {
        // Missing files are gathered first and removed afterwards, since removing inside the
        // for-each loop would throw ConcurrentModificationException.
        ArrayList<File> deletedFiles = new ArrayList<>();
        for (File f : captureFiles) if (!f.exists()) deletedFiles.add(f);
        captureFiles.removeAll(deletedFiles);
        updatePictures();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(FakeR.getId("camera_preview", "layout"), container, false);

        // mediaType is PICTURE from newInstance unless setMediaType ran earlier, so video mode
        // must be chosen before the view is created.
        if (mediaType == PICTURE) setPictureMode();
        else if (mediaType == VIDEO) setVideoMode();
        else fail("Could not initialize camera - unsupported media type.");

        // Looked up here and used later by StartCameraTask when it builds the CameraPreview.
        focusIndicatorView = mView.findViewById(FakeR.getId("focus_indicator", "id"));
        zoomIndicatorView = mView.findViewById(FakeR.getId("zoom_indicator", "id"));

        final ImageView newPictureBtn = mView.findViewById(FakeR.getId("new_picture_gallery_btn", "id"));
        newPictureBtn.setOnClickListener( v -> {
            Intent intent = new Intent(getContext(), PicturePickerActivity.class);
            // The whole list is sent; the picker answers with either deleted files or the final
            // list, handled in onActivityResult.
            intent.putExtra("captureFiles", captureFiles);
            startActivityForResult(intent, PICTURE_PICKER_REQUEST);
        });

        mView.findViewById(FakeR.getId("camera_actionbar_done", "id")).setOnClickListener( v -> {
            // Asks for confirmation only when photos exist; with none, submitPictures returns a
            // cancelled result.
            if (!captureFiles.isEmpty()) {
                new AlertDialog.Builder(v.getContext())
                    .setMessage(getString(FakeR.getId("submit_photos_alert", "string"), captureFiles.size()))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        submitPictures();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            } else {
                submitPictures();
            }
        });

        mView.findViewById(FakeR.getId("camera_actionbar_discard", "id")).setOnClickListener( v-> {
            // Stopping with false deletes the partial video before the activity closes.
            if (mediaType == VIDEO && videoCaptureState.isRecording()) stopVideoRecording(false);
            getActivity().finish();
        });

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds the sensor angle to the nearest quarter turn and adds 90: a reading of
                // 350 rounds to 360 and yields 90, a reading of 80 rounds to 90 and yields 180,
                // and the unknown reading -1 rounds to 0 and yields 90.
                int newOrientation = Math.round(((float) orientation) / 90) * 90;
                deviceOrientation = (newOrientation + 360 + 90) % 360;
            }
        };
        // Devices without an orientation sensor keep the initial 90.
        if (orientationListener.canDetectOrientation()) orientationListener.enable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks once the fragment is gone.
        orientationListener.disable();
    }

    /**
     * Sets up a MediaRecorder on the open camera and starts both recording and the timer; the
     * button is unclickable during setup to block repeat taps.
     */
    private void startVideoRecording() {
        ImageView takePictureButton = mView.findViewById(FakeR.getId("take_picture_btn", "id"));
        takePictureButton.setClickable(false);
        if (cameraReady && !videoCaptureState.isRecording()) {
            cameraReady = false;

            // Setting the flag first notifies observers that recording has started.
            videoCaptureState.setRecording(true);

            // Objective: capture video from Camera.

            // Step 1: unlock and set the Camera.
            mCamera.unlock();

            // Step 2: set MediaRecorder.
            if (mMediaRecorder != null) {
                // A recorder left from an earlier run is released before a new one is made.
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            mMediaRecorder = new MediaRecorder();

            // MediaRecorder needs this order: camera and sources before setProfile, which applies
            // the chosen quality's format, encoders and size, then the output file, then prepare
            // and start.
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            // The hint is stored in the file so players rotate the video by deviceOrientation.
            mMediaRecorder.setOrientationHint(deviceOrientation);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            mMediaRecorder.setProfile(CamcorderProfile.get(videoQuality));

            // The same File is later shown in the player, returned to the host or deleted.
            videoFile = FileHelper.createVideoFile();
            mMediaRecorder.setOutputFile(videoFile.getPath());

            mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

            // Step 3: prepare and start MediaRecorder.
            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
            }
            catch (IOException ex) {
                fail("Unable to prepare media recorder");
            }
            catch (IllegalStateException ex) {
                fail("Unable to start video. Please ensure that your microphone is not in use.");
            }

            // Update display.
            takePictureButton.setImageResource(FakeR.getId("ic_stop_video_button", "drawable"));
            mView.findViewById(FakeR.getId("recording_duration_container", "id")).setVisibility(View.VISIBLE);
            // mMediaTimer exists here because setVideoMode creates it before this button can start
            // a recording.
            mMediaTimer.run();
        }
        takePictureButton.setClickable(true);
    }

    /**
     * Ends a recording, re-locks the camera through releaseMediaRecorder and either opens the
     * player or deletes the file; when nothing is recording it only re-enables the button and
     * marks the camera ready.
     */
    private void stopVideoRecording(Boolean notifyResult) {
        ImageView takePictureButton = mView.findViewById(FakeR.getId("take_picture_btn", "id"));
        takePictureButton.setClickable(false);
        if (videoCaptureState.isRecording()) {
            mMediaTimer.stop();
            takePictureButton.setImageResource(FakeR.getId("ic_video_button", "drawable"));
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // such as on a very short clip; the catch then only releases the recorder.
                mMediaRecorder.stop();
                releaseMediaRecorder();
                CameraHelper.getInstance().refreshGallery(Uri.fromFile(videoFile));
                if (notifyResult) {
                    Intent intent = new Intent(mView.getContext(), VideoPlayerActivity.class);
                    intent.putExtra("mediaFile", videoFile);
                    intent.putExtra("mediaType", mediaType);
                    // The player's accept or reject answer comes back under MEDIA_VIEWER_REQUEST
                    // in onActivityResult.
                    startActivityForResult(intent, MEDIA_VIEWER_REQUEST);
                } else if (videoFile != null && !videoFile.delete()) {
                    Log.d(LOG_TAG, "There was an error deleting the video file.");
                } else if (videoFile != null) {
                    CameraHelper.getInstance().refreshGallery(Uri.fromFile(videoFile));
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Could not stop video");
                releaseMediaRecorder();
            }

            // Clearing the flag notifies observers and makes the next tap start a new recording.
            videoCaptureState.setRecording(false);
        }
        takePictureButton.setClickable(true);
        cameraReady = true;
    }

    /**
     * reset then release frees the recorder, and lock returns the camera to this process, undoing
     * the unlock in startVideoRecording; nulling the field makes repeat calls do nothing.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // clear recorder configuration
            mMediaRecorder.reset();
            // release the recorder object
            mMediaRecorder.release();
            // Lock camera for later use i.e taking picture.
            mCamera.lock();
            mMediaRecorder = null;
        }
    }

    // Camera-specific functionality

    public static Camera getCameraInstance() {
        // Camera.open with no argument opens the first back-facing camera and throws when it is
        // unavailable, so callers get null instead.
        Camera cam = null;
        try {
            cam = Camera.open();
        } catch (Exception e) {
            Log.d(LOG_TAG, "Camera is not available or is in use.");
        }
        return cam;  // returns null if camera is unavailable
    }

    // UI functionality
    private void updatePictureCount() {
        // The badge shows only when at least one photo is held.
        TextView newPictureCount = mView.findViewById(FakeR.getId("new_picture_count", "id"));
        if (captureFiles == null || captureFiles.isEmpty()) {
            newPictureCount.setVisibility(View.INVISIBLE);
        } else {
            newPictureCount.setVisibility(View.VISIBLE);
            newPictureCount.setText(Integer.toString(captureFiles.size()));
        }
    }

    /**
     * Refreshes the multi-photo controls; in single-photo mode it only hides the done button.
     */
    private void updatePictures() {
        if (multiPhoto) {
            updatePictureCount();

            final ImageView newPictureBtn = mView.findViewById(FakeR.getId("new_picture_gallery_btn", "id"));
            if (captureFiles == null || captureFiles.isEmpty()) {
                newPictureBtn.setVisibility(View.INVISIBLE);
                mView.findViewById(FakeR.getId("camera_actionbar_done", "id")).setVisibility(View.GONE);
            } else if (!processing) {
                mView.findViewById(FakeR.getId("camera_actionbar_done", "id")).setVisibility(View.VISIBLE);
                File file = captureFiles.get(captureFiles.size() - 1);
                FrameLayout thumbnailFrame = mView.findViewById(FakeR.getId("thumbnail_frame", "id"));
                newPictureBtn.setVisibility(View.VISIBLE);
                try {
                    // The bitmap is then centre-cropped to a square as wide as the thumbnail
                    // frame.
                    Bitmap bitmap = CameraHelper.getInstance().getBitmap(Uri.fromFile(file).toString(), 0, 0, 0);
                    // Before layout the frame has no width yet, so its layout width is used.
                    if (thumbnailFrame.getWidth() == 0) {
                        newPictureBtn.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, thumbnailFrame.getLayoutParams().width, thumbnailFrame.getLayoutParams().width));
                    } else {
                        newPictureBtn.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, thumbnailFrame.getWidth(), thumbnailFrame.getWidth()));
                    }
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error retrieving bitmap from file path " + file.getPath());
                }
                View spinner = mView.findViewById(FakeR.getId("thumbnail_loader", "id"));
                spinner.setVisibility(View.INVISIBLE);
            }
        } else {
            mView.findViewById(FakeR.getId("camera_actionbar_done", "id")).setVisibility(View.GONE);
        }
    }

    /**
     * The JPEG bytes are handed to an AsyncTask so writing and processing happen off the UI
     * thread.
     */
    private Camera.PictureCallback getPictureTakenCallback() {
        return (data, camera) -> new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // The preview stops after takePicture, so it is restarted and cameraReady set
                    // true before the slower file work; processing stays true until onPostExecute.
                    mCamera.startPreview();

                    cameraReady = true;

                    // The raw JPEG is written to a temporary file, then processResultFromCamera
                    // returns a success flag and the path of the final file.
                    File photoFile = FileHelper.createTempCaptureFile(PICTURE);
                    try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                        fos.write(data);
                    }

                    Pair<Boolean, String> processed = CameraHelper.getInstance().processResultFromCamera(new CordovaUri(Uri.fromFile(photoFile)));
                    if (processed.first) {
                        String finalPath = processed.second;
                        // stripFileProtocol turns the returned path into a plain file path for the
                        // File.
                        File f = new File(FileHelper.stripFileProtocol(finalPath));
                        captureFiles.add(f);
                        FragmentManager fMan = getFragmentManager();

                        // In single-photo mode the first held file is shown in ImageViewerFragment
                        // with its EXIF orientation, the viewer gets a copy of the list, and the
                        // file is then removed from captureFiles.
                        if (!multiPhoto && fMan != null) {
                            ExifHelper edit = new ExifHelper();
                            edit.createInFile(captureFiles.get(0).getAbsolutePath());
                            edit.readExifData();

                            ArrayList<Integer> orientations = new ArrayList<>();
                            orientations.add(edit.getOrientation());

                            int in = FakeR.getId("camera_slide_left", "anim");
                            int out = FakeR.getId("camera_slide_right", "anim");
                            int stay = FakeR.getId("camera_stay", "anim");
                            Fragment viewer = ImageViewerFragment.newInstance(new ArrayList<>(captureFiles), orientations, false, 0);
                            // Sets this fragment as the viewer's target with
                            // PICTURE_PICKER_REQUEST as the request code.
                            viewer.setTargetFragment(self, PICTURE_PICKER_REQUEST);
                            fMan.beginTransaction().setCustomAnimations(in, stay, stay, out)
                                    .add(FakeR.getId("camera_component_container", "id"), viewer, "ImageViewerFragment")
                                    .addToBackStack(null)
                                    .commit();
                            captureFiles.remove(0);
                        }
                    } else {
                        fail("There was an error during photo processing.");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    fail(e.getLocalizedMessage());
                }
                // The result is null on every path; onPostExecute ignores it and only clears
                // processing and redraws.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                processing = false;
                updatePictures();
            }
        }.execute();
    }

    // cordova callback & utilities
    public void submitPictures() {
        // Returns the photo list with RESULT_OK, or RESULT_CANCELED when it is empty, and closes
        // the activity either way.
        Intent intent = new Intent();
        if (!captureFiles.isEmpty()) {
            intent.putExtra("captureFiles", captureFiles);
            intent.putExtra("mediaType", PICTURE);
            activity.setResult(Activity.RESULT_OK, intent);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Viewer results carry an accept flag and a media type; picker results are told apart by
        // result code.
        if (requestCode == MEDIA_VIEWER_REQUEST) {
            if (data != null && data.hasExtra("accept")) {
                int type = data.getIntExtra("mediaType", -1);
                if (type == PICTURE) {
                    // Rejecting a photo deletes the first held file, tells the gallery and drops
                    // it from the list; accepting returns the whole list.
                    if (!data.getBooleanExtra("accept", false)) {
                        File file = captureFiles.get(0);
                        if (!file.delete()) {
                            Log.d(LOG_TAG, "Unable to delete file: " + file.getAbsolutePath());
                        } else {
                            CameraHelper.getInstance().refreshGallery(Uri.fromFile(file));
                        }
                        captureFiles.remove(0);
                        processing = false;
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("captureFiles", captureFiles);
                        intent.putExtra("mediaType", PICTURE);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                } else if (type == VIDEO) {
                    // Rejecting a video deletes it and clears videoFile; accepting returns it
                    // under videoFile with type VIDEO.
                    if (!data.getBooleanExtra("accept", false)) {
                        if (!videoFile.delete()) {
                            Log.d(LOG_TAG, "Unable to delete file: " + videoFile.getAbsolutePath());
                        } else {
                            CameraHelper.getInstance().refreshGallery(Uri.fromFile(videoFile));
                        }
                        videoFile = null;
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("videoFile", videoFile);
                        intent.putExtra("mediaType", VIDEO);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }
        } else if (requestCode == PICTURE_PICKER_REQUEST) {
            if (data != null) {
                // A cancelled picker may still report files it deleted, which are dropped from the
                // list.
                if (resultCode == Activity.RESULT_CANCELED && data.hasExtra("deletedFiles")) {
                    ArrayList<File> deleted = (ArrayList<File>) data.getSerializableExtra("deletedFiles");
                    captureFiles.removeAll(deleted);
                    updatePictures();
                } else if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("captureFiles")) {
                        ArrayList<File> returnedFiles = (ArrayList<File>) data.getSerializableExtra("captureFiles");
                        // Held files absent from the returned list are deleted, and the gallery is
                        // refreshed for every held file before the list is replaced and submitted.
                        for (File f : captureFiles) {
                            if (!returnedFiles.contains(f) && !f.delete()) {
                                Log.d(LOG_TAG, "Unable to delete file: " + f.getAbsolutePath());
                            }
                            CameraHelper.getInstance().refreshGallery(Uri.fromFile(f));
                        }
                        captureFiles = returnedFiles;
                        submitPictures();
                    } else {
                        fail("Got RESULT_OK from Picture Picker but files were not set");
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Every notification from an observed object, such as the MediaTimer registered in
        // setVideoMode, stops recording and opens the player.
        stopVideoRecording(true);
    }

    public void setMediaType(int type) {
        // Only changes the starting mode when set before onCreateView, which picks the mode from
        // it.
        mediaType = type;
    }

    private void fail(String errorMessage) {
        // Reports an error to the host by finishing the activity with RESULT_CANCELED and the
        // message under errorMessage.
        Log.d(LOG_TAG, errorMessage);
        Intent intent = new Intent();
        intent.putExtra("errorMessage", errorMessage);
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
