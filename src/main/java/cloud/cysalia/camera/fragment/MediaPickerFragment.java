/*
 * Shows a selectable grid of media and hands the selection back through the host activity's
 * result. newInstance fixes the mode: with captureFiles it lists those files, and without them it
 * lists the phone's MediaStore pictures and/or videos. onCreateView loads files and durations,
 * which are parallel lists with the same index for the same item, and binds them to a grid
 * adapter. Taps toggle membership in selected, up to limit. Done returns the selected captures, or
 * gallery videos or scaled picture copies. Discard deletes the selected captures. Thumbnails are
 * decoded off the main thread, and a tag on each cell keeps late results out of recycled cells.
 */
package cloud.cysalia.camera.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.component.GalleryPhotoView;
import cloud.cysalia.camera.helper.CameraHelper;
import cloud.cysalia.camera.helper.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A grid of pictures and videos to select from: the phone's gallery (read from MediaStore) when
 * no captureFiles are given, otherwise the captures of the camera's multi-photo mode.
 */
public class MediaPickerFragment extends Fragment {

    private static final String LOG_TAG = "MediaPickerFragment";

    // Media types
    private static final int PICTURE = 0;
    /**
     * VIDEO and PICTURE are the values of mediaTypes and of the "mediaType" result extra.
     */
    private static final int VIDEO = 1;

    /**
     * The width and height, in pixels, asked of getBitmap for each grid thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 300;

    private Activity activity;
    private ArrayList<File> captureFiles;
    private ArrayList<Integer> mediaTypes;
    /**
     * Zero or below means there is no limit on the selection.
     */
    private int limit = 0;

    private final ArrayList<File> files = new ArrayList<>();
    private final ArrayList<Integer> durations = new ArrayList<>();
    /**
     * Kept in tap order, and that order carries into every result extra.
     */
    private final ArrayList<File> selected = new ArrayList<>();
    private BaseAdapter adapter;

    /**
     * With captureFiles null the grid shows the phone's media of mediaTypes (PICTURE and/or
     * VIDEO); otherwise it shows captureFiles and done/discard answer the picture picker.
     */
    public static MediaPickerFragment newInstance(Activity activity, ArrayList<File> captureFiles, ArrayList<Integer> mediaTypes) {
        MediaPickerFragment fragment = new MediaPickerFragment();
        fragment.activity = activity;
        fragment.captureFiles = captureFiles;
        fragment.mediaTypes = mediaTypes;
        // A missing "limit" extra reads as 0, which means no limit.
        fragment.limit = activity.getIntent().getIntExtra("limit", 0);
        return fragment;
    }

    /**
     * Only valid after onCreateView, because the adapter is created there.
     */
    public void deselectAll() {
        selected.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(FakeR.getId("camera_media_picker", "layout"), container, false);

        // Must run before the adapter exists, because getCount and getView read the lists it
        // fills.
        loadMedia();

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one, so every visible state below is
                // set again for each position.
                GalleryPhotoView cell = convertView != null ? (GalleryPhotoView) convertView : new GalleryPhotoView(getContext());
                File file = files.get(position);
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setSelectedVisibility(selected.contains(file) ? View.VISIBLE : View.INVISIBLE);
                int duration = durations.get(position);
                // A duration of -1 marks a picture. It hides the video info, and Math.max passes 0
                // instead of -1.
                cell.setVideoInfoVisibility(duration >= 0 ? View.VISIBLE : View.INVISIBLE, Math.max(duration, 0));
                loadThumbnail(cell, file, duration >= 0);
                return cell;
            }
        };

        GridView grid = view.findViewById(FakeR.getId("camera_media_grid", "id"));
        grid.setAdapter(adapter);
        // A tap on a selected file deselects it. When the limit is reached, a new tap only shows
        // the dialog. With limit 3 and three files selected, a fourth tap shows a message with the
        // count 3 and leaves the selection as it was.
        grid.setOnItemClickListener((parent, v, position, id) -> {
            File file = files.get(position);
            if (selected.contains(file)) {
                selected.remove(file);
            } else if (limit > 0 && selected.size() >= limit) {
                new AlertDialog.Builder(v.getContext())
                    .setMessage(getString(FakeR.getId("camera_maximum_selected", "string"), selected.size()))
                    .setNegativeButton(android.R.string.ok, null)
                    .show();
            } else {
                selected.add(file);
            }
            ((GalleryPhotoView) v).setSelectedVisibility(selected.contains(file) ? View.VISIBLE : View.INVISIBLE);
        });

        // In picker mode, the selected captures go back unchanged as the "captureFiles" extra. In
        // gallery mode, submitGallery builds the result.
        view.findViewById(FakeR.getId("camera_actionbar_done", "id")).setOnClickListener(v -> {
            if (captureFiles != null) {
                Intent intent = new Intent();
                intent.putExtra("captureFiles", selected);
                activity.setResult(Activity.RESULT_OK, intent);
            } else {
                submitGallery();
            }
            // Finishes in both modes once the result is set.
            activity.finish();
        });

        view.findViewById(FakeR.getId("camera_actionbar_discard", "id")).setOnClickListener(v -> {
            // Only the picture picker's captures are deleted; the phone's gallery is left as it is.
            if (captureFiles != null) {
                for (File file : selected) {
                    // A file that fails to delete is still listed in deletedFiles.
                    if (!file.delete()) {
                        Log.d(LOG_TAG, "Error deleting file at: " + file.getAbsolutePath());
                    } else {
                        // Tells the gallery that the file is gone, as it does after a successful
                        // delete.
                        CameraHelper.getInstance().refreshGallery(Uri.fromFile(file));
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("deletedFiles", selected);
                // RESULT_CANCELED together with the deletedFiles extra lets the caller drop the
                // files that were discarded.
                activity.setResult(Activity.RESULT_CANCELED, intent);
            }
            // In gallery mode, no result is set before finishing, so the caller gets Android's
            // default, RESULT_CANCELED, with no data.
            activity.finish();
        });

        return view;
    }

    /**
     * Fills files and durations (the video's length in ms, -1 for a picture), newest first.
     */
    private void loadMedia() {
        // Clears both lists first, so a second load does not append duplicates.
        files.clear();
        durations.clear();
        if (captureFiles != null) {
            for (File file : captureFiles) {
                files.add(file);
                // Captures are always treated as pictures.
                durations.add(-1);
            }
            return;
        }

        ArrayList<String> args = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // Builds one "media_type=?" term per requested type, joined with OR. The value for each
        // placeholder goes into args in the same order, so [PICTURE, VIDEO] gives two terms
        // matching images or videos.
        for (int type : mediaTypes) {
            selection.append(selection.length() == 0 ? "" : " OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=?");
            args.add(Integer.toString(type == VIDEO ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }
        // The cursor below reads these columns by position: 0 is the path, 1 is the type and 2 is
        // the duration.
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Video.Media.DURATION};

        // Try-with-resources closes the cursor and skips a null one. Sorting on DATE_ADDED DESC
        // puts the newest media first.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                selection.toString(), args.toArray(new String[0]), MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                files.add(new File(cursor.getString(0)));
                // The duration is read only for videos. Every other row stores -1, the picture
                // marker used by the adapter and by submitGallery.
                durations.add(cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? cursor.getInt(2) : -1);
            }
        }
    }

    private void loadThumbnail(final GalleryPhotoView cell, final File file, final boolean video) {
        // Blanks the cell right away, so a recycled cell does not keep its previous thumbnail
        // while the new one loads.
        cell.getImageView().setImageDrawable(null);
        // A recycled cell may be showing another file by the time its thumbnail is ready.
        cell.setTag(file);
        // Decoding happens off the main thread, and onPostExecute applies the result back on it.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (video) {
                    return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                }
                try {
                    return CameraHelper.getInstance().getBitmap(file.getPath(), 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Error retrieving bitmap from file path " + file.getPath());
                    // A null bitmap leaves the cell blank.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Applies the bitmap only if the cell still shows this file. Otherwise a slow
                // decode would overwrite a newer thumbnail.
                if (file.equals(cell.getTag())) {
                    cell.getImageView().setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * A selected video goes back alone; otherwise each selected picture is scaled to the target
     * size of startCamera and its copy in a new temp capture file goes back.
     */
    private void submitGallery() {
        // The first selected video found in tap order ends the search. With [picture, video]
        // selected, only the video goes back, and the picture is not copied.
        Intent intent = new Intent();
        for (File file : selected) {
            // Finds the file's duration through its index in files. File.equals compares paths, so
            // the File in selected matches its entry.
            if (durations.get(files.indexOf(file)) >= 0) {
                intent.putExtra("videoFile", file);
                intent.putExtra("mediaType", VIDEO);
                activity.setResult(Activity.RESULT_OK, intent);
                return;
            }
        }

        ArrayList<File> copies = new ArrayList<>();
        CameraHelper helper = CameraHelper.getInstance();
        for (File file : selected) {
            try {
                BitmapFactory.Options info = helper.getBitmapInfo(file.getPath());
                // width and height are the original size multiplied by calculateScale's factor,
                // rounded. A 4000x3000 picture at 0.25 gives 1000x750.
                float scale = helper.calculateScale(info.outWidth, info.outHeight);
                int width = Math.round(info.outWidth * scale);
                int height = Math.round(info.outHeight * scale);
                // createScaledBitmap makes the final bitmap exactly width by height, whatever size
                // getBitmap decoded.
                Bitmap bitmap = Bitmap.createScaledBitmap(helper.getBitmap(file.getPath(), 0, width, height), width, height, true);
                // PICTURE is 0, which createTempCaptureFile turns into a new .jpg name in the
                // captures folder. The original gallery file is left as it is.
                copies.add(helper.storeImage(bitmap, file, FileHelper.createTempCaptureFile(PICTURE)));
            } catch (IOException e) {
                // A picture that fails is left out of copies, and the other pictures still go
                // back.
                Log.d(LOG_TAG, "Error copying picture " + file.getPath());
            }
        }
        intent.putExtra("captureFiles", copies);
        intent.putExtra("mediaType", PICTURE);
        activity.setResult(Activity.RESULT_OK, intent);
    }
}
