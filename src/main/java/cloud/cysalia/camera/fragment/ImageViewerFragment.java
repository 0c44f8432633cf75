/*
 * Shows captured image files as swipeable full-screen pages, then returns them to the host
 * activity or deletes them. newInstance or the restored bundle fills the shared lists and flags.
 * onCreateView wires a ViewPager to ImageViewerAdapter, whose instantiateItem inflates each page
 * and starts an ImageLoader task. That task decodes a bitmap capped at MAX_PIXELS and fades it in.
 * The done button calls submit, which hands the files back with RESULT_OK; discard, or any destroy
 * without submit, deletes the files unless viewOnly is set.
 */
package cloud.cysalia.camera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.component.PanZoomImageView;
import cloud.cysalia.camera.helper.AnimationHelper;
import cloud.cysalia.camera.helper.CameraHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageViewerFragment extends Fragment {

    private static final String LOG_TAG = "ImageViewerActivity";
    /**
     * Largest size, in pixels, allowed for the longer side of a decoded page bitmap; smaller
     * images keep their own size.
     */
    private static final int MAX_PIXELS = 1200;

    private ArrayList<File> images;
    /**
     * Holds the rotation value for the image at the same position, which is passed on to the
     * bitmap loader.
     */
    private ArrayList<Integer> rotationArray;
    /**
     * When true, the files are never deleted here and the done button is hidden, so the viewer can
     * only be closed.
     */
    private boolean viewOnly = false;
    private int index = 0;
    /**
     * Set by submit so that onDestroy keeps the files that were just handed back to the activity.
     */
    private boolean submit = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(FakeR.getId("camera_image_viewer_container", "layout"), container, false);

        ImageViewerAdapter adapter = new ImageViewerAdapter();
        ViewPager viewPager = view.findViewById(FakeR.getId("image_viewer_container", "id"));
        viewPager.setAdapter(adapter);
        // index is only set by newInstance or restored state, so the pager opens at the page the
        // caller chose.
        viewPager.setCurrentItem(index);

        return view;
    }

    /**
     * The lists are kept, not copied, and must have equal length; position indexes both. Fields
     * are set directly and kept in the saved state for when the system recreates the fragment.
     */
    public static ImageViewerFragment newInstance(ArrayList<File> images, ArrayList<Integer> rotationArray, boolean viewOnly, int index) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.viewOnly = viewOnly;
        fragment.index = index;
        fragment.images = images;
        fragment.rotationArray = rotationArray;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, where newInstance has already filled the fields;
        // otherwise these values replace them.
        if (savedInstanceState != null) {
            images = (ArrayList<File>) savedInstanceState.getSerializable("images");
            rotationArray = (ArrayList<Integer>) savedInstanceState.getSerializable("rotationArray");
            viewOnly = savedInstanceState.getBoolean("viewOnly");
            index = savedInstanceState.getInt("index");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList and File are both Serializable, which is what lets the lists go into the
        // bundle as they are.
        outState.putSerializable("images", images);
        outState.putSerializable("rotationArray", rotationArray);
        outState.putBoolean("viewOnly", viewOnly);
        outState.putInt("index", index);
    }

    private void cancel() {

        // A successful delete asks CameraHelper to refresh the gallery for that file's URI; a
        // failed delete is only logged and the loop goes on.
        if(!viewOnly) {
            for (File file : images) {
                if (!file.delete()) {
                    Log.d(LOG_TAG, "Error deleting file at: " + file.getAbsolutePath());
                } else {
                    CameraHelper.getInstance().refreshGallery(Uri.fromFile(file));
                }
            }
        }

        // getFragmentManager returns null once the fragment is detached, and popping is then
        // skipped.
        if(getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void submit() {

        // Set before finish, because finishing destroys the fragment and onDestroy would otherwise
        // delete the files being returned.
        submit = true;

        Intent intent = new Intent();
        // The File list travels as a Serializable extra under captureFiles, together with
        // mediaType 0, as the activity's RESULT_OK result.
        intent.putExtra("captureFiles", images);
        intent.putExtra("mediaType", 0);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any destroy that did not go through submit deletes the captured files in the same way as
        // cancel.
        if(!submit && !viewOnly) {
            for (File file : images) {
                if (!file.delete()) {
                    Log.d(LOG_TAG, "Error deleting file at: " + file.getAbsolutePath());
                } else {
                    CameraHelper.getInstance().refreshGallery(Uri.fromFile(file));
                }
            }
        }
    }

    protected class ImageViewerAdapter extends PagerAdapter {

        /**
         * One flag for the whole adapter, not one per page. A tap on any page's picture flips it
         * and picks whether that tap fades the header in or out.
         */
        boolean headerVisible = true;

        @Override
        public int getCount() {
            return images.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup parent, int position) {

            // Inflated without attaching, then added by hand, because instantiateItem must place
            // the page in the parent itself.
            final View view = LayoutInflater.from(getContext()).inflate(FakeR.getId("camera_image_viewer", "layout"), parent, false);
            parent.addView(view);

            PanZoomImageView pictureView = view.findViewById(FakeR.getId("media_viewer_picture", "id"));

            // position indexes both lists, so rotationArray must be at least as long as images.
            ImageLoaderParams params = new ImageLoaderParams(pictureView, images.get(position), rotationArray.get(position));
            ImageLoader imageLoader = new ImageLoader();
            // A new task is made for each page, because an AsyncTask instance can run only once;
            // decoding happens off the main thread.
            imageLoader.execute(params);

            final View headerContainer = view.findViewById(FakeR.getId("header_btns_container", "id"));
            headerContainer.setVisibility(View.VISIBLE);

            pictureView.setOnClickListener(v -> {
                if(!headerVisible) {
                    AnimationHelper.fadeIn(headerContainer, 250);
                    headerVisible = true;
                } else {
                    AnimationHelper.fadeOut(headerContainer, 250);
                    headerVisible = false;
                }
            });

            View discardBtn = view.findViewById(FakeR.getId("camera_actionbar_discard", "id"));
            View doneBtn = view.findViewById(FakeR.getId("camera_actionbar_done", "id"));

            discardBtn.setFocusable(false);
            discardBtn.setOnClickListener(v -> cancel());

            if(!viewOnly) {
                doneBtn.setFocusable(false);
                doneBtn.setOnClickListener(v -> submit());
            } else {
                doneBtn.setVisibility(View.GONE);
            }

            // The page view itself serves as the key object, which is why isViewFromObject
            // compares identity and destroyItem casts it back to a View.
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        private class ImageLoader extends AsyncTask<ImageLoaderParams, Boolean, Bitmap> {

            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask makes these
             * background writes visible on the main thread.
             */
            private PanZoomImageView mImageView;
            private Drawable drawable;

            @Override
            protected Bitmap doInBackground(ImageLoaderParams... params) {

                mImageView = params[0].view;
                drawable = params[0].drawable;

                // A view that already holds a drawable is left alone: nothing is decoded and null
                // is returned, so onPostExecute changes nothing.
                if (drawable == null) {
                    File mediaFile = params[0].mediaFile;
                    int rotationInDegrees = params[0].rotate;

                    String filePath = mediaFile.getPath();
                    // Only the reported outWidth and outHeight are used here, to pick the target
                    // size before the bitmap itself is loaded.
                    BitmapFactory.Options bitmapOptions = CameraHelper.getInstance().getBitmapInfo(filePath);
                    int imageHeight = bitmapOptions.outHeight;
                    int imageWidth = bitmapOptions.outWidth;

                    int width;
                    int height;

                    // Scale the longer side down to MAX_PIXELS, keeping the aspect ratio
                    if (imageHeight > imageWidth && imageHeight > MAX_PIXELS) {
                        // For an image 3000 wide by 4000 high, ratio is 0.3, giving 900 by 1200.
                        // An image 4000 by 3000 takes the next branch and gives 1200 by 900. A
                        // square 2000 by 2000 also falls to the width branch and becomes 1200 by
                        // 1200, while 1200 by 1200 matches neither and is kept. The int cast
                        // truncates fractions.
                        float ratio = (float) MAX_PIXELS / (float) imageHeight;
                        width = (int) (imageWidth * ratio);
                        height = MAX_PIXELS;
                    } else if (imageWidth >= imageHeight && imageWidth > MAX_PIXELS) {
                        float ratio = (float) MAX_PIXELS / (float) imageWidth;
                        height = (int) (imageHeight * ratio);
                        width = MAX_PIXELS;
                    } else {
                        width = imageWidth;
                        height = imageHeight;
                    }

                    try {
                        // The size is computed from the file's stored dimensions, and
                        // rotationInDegrees is passed along separately. An IOException is logged
                        // and null is returned, so no bitmap is set.
                        return CameraHelper.getInstance().getBitmap(filePath, rotationInDegrees, width, height);
                    } catch (IOException e) {
                        Log.d(LOG_TAG, e.getLocalizedMessage());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                // Runs on the main thread; a null result from a skipped or failed load sets
                // nothing.
                if (result != null) {

                    mImageView.setImageBitmap(result);
                    // Fades the new bitmap in from transparent over 500 ms, slowing toward the
                    // end.
                    AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
                    fadeAnimation.setInterpolator(new DecelerateInterpolator());
                    fadeAnimation.setDuration(500);
                    mImageView.setAnimation(fadeAnimation);
                }
            }
        }
    }

    /**
     * Bundles the three inputs for one load, because an AsyncTask takes a single argument type;
     * only params[0] is read.
     */
    class ImageLoaderParams {

        PanZoomImageView view;
        Drawable drawable;
        File mediaFile;
        int rotate;

        ImageLoaderParams(PanZoomImageView view, File mediaFile, int rotate) {
            this.view = view;
            // The drawable is sampled now, on the main thread when the task is created, and it
            // decides whether the task decodes anything.
            drawable = view.getDrawable();
            this.mediaFile = mediaFile;
            this.rotate = rotate;
        }
    }

}
