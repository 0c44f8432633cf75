/*
 * Shows a media picker fragment for the files in the "captureFiles" extra, with an empty list of
 * selected tags. The fragment is added only on a fresh start; on recreation, the fragment manager
 * restores the one tagged "MediaPickerFragment".
 */
package cloud.cysalia.camera.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.fragment.MediaPickerFragment;

import java.util.ArrayList;

public class PicturePickerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        // The layout is set on every start, so the container view exists for a restored fragment
        // as well.
        setContentView(FakeR.getId("camera_picture_picker", "layout"));

        if (savedInstanceState == null) {

            ArrayList captureFiles = (ArrayList) intent.getSerializableExtra("captureFiles");
            ArrayList<Integer> selectedTagIds = new ArrayList<>(0);
            MediaPickerFragment mediaPickerFragment = MediaPickerFragment.newInstance(this, captureFiles, selectedTagIds);

            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(FakeR.getId("new_picture_picker_container", "id"), mediaPickerFragment, "MediaPickerFragment")
                    .commit();
        }
    }
}
