/*
 * Hosts a tabbed capture screen whose pages and tabs are chosen by the set of component codes in
 * the "components" extra. onCreate reads that set and runs checkPermissions, which calls init
 * either at once or later from onRequestPermissionsResult when every requested permission was
 * granted. init builds a ContainerAdapter with at most a media picker page and a camera page, then
 * adds tabs tagged with component codes. Tab selections are mapped to pages through
 * getFragmentIndexForTag. currentTag holds the active component, and the activity observes the
 * camera fragment's video capture state so it can lock the tabs.
 */
package cloud.cysalia.camera.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.component.NoSwipePager;
import cloud.cysalia.camera.fragment.CameraFragment;
import cloud.cysalia.camera.fragment.MediaPickerFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

@SuppressWarnings("WeakerAccess")
public class ContainerActivity extends AppCompatActivity implements Observer  {
    /**
     * Component codes serve as both tab tags and adapter tags; VIDEO_GALLERY and VIDEO have no
     * page of their own and fall back to the gallery and camera pages.
     */
    private static final int VIDEO_GALLERY_COMPONENT = 0;
    private static final int GALLERY_COMPONENT = 1;
    private static final int PHOTO_COMPONENT = 2;
    private static final int VIDEO_COMPONENT = 3;
    CameraFragment cameraFragment;
    MediaPickerFragment mediaPickerFragment;
    private NoSwipePager mPager;
    private ContainerAdapter mAdapter;
    private TabLayout tabLayout;
    /**
     * Requested component codes from the launching intent; init may add VIDEO_GALLERY_COMPONENT to
     * the set before the adapter is built.
     */
    private TreeSet<Integer> components;
    /**
     * Code of the component the user is on, not a page index; it starts at 0 and init moves it to
     * photo or video when either is requested.
     */
    int currentTag = 0;
    private AlertDialog permissionsDialog;

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // Every configuration change forces portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh launch is set up; when the activity is recreated from saved state it ends
        // at once with RESULT_CANCELED and the launching intent as its data.
        if(savedInstanceState == null) {
            // The extra must hold a TreeSet of Integer; checkPermissions calls contains on it
            // right away, so a missing extra fails there.
            components = (TreeSet<Integer>) this.getIntent().getSerializableExtra("components");
            checkPermissions();
        }
        else {
            this.setResult(AppCompatActivity.RESULT_CANCELED, this.getIntent());
            this.finish();
        }
    }

    private void init() {
        this.setContentView(FakeR.getId("camera_container", "layout"));
        // Gallery plus video implies the video gallery; this runs before createAdapter so the
        // picker and the tabs see the added code.
        if(components.contains(GALLERY_COMPONENT) && components.contains(VIDEO_COMPONENT) && !components.contains(VIDEO_GALLERY_COMPONENT))
            components.add(VIDEO_GALLERY_COMPONENT);
        mPager = findViewById(FakeR.getId("vpPager", "id"));
        mPager.setActivity(this);
        mAdapter = createAdapter();
        mPager.setAdapter(mAdapter);

        if(components.contains(PHOTO_COMPONENT))
            currentTag = PHOTO_COMPONENT;
        else if(components.contains(VIDEO_COMPONENT))
            currentTag = VIDEO_COMPONENT;

        // currentTag is passed as the page position, and the tab selected below follows whatever
        // page the pager then reports.
        mPager.setCurrentItem(currentTag);
        tabLayout = findViewById(FakeR.getId("pager_tabs", "id"));
        TabLayout.Tab gallery = tabLayout.newTab();
        // Each tab carries a component code as its tag: the gallery tab GALLERY_COMPONENT, the
        // capture tab the starting currentTag and the extra video tab VIDEO_COMPONENT.
        if (components.contains(GALLERY_COMPONENT) || components.contains(VIDEO_GALLERY_COMPONENT)) {
                gallery.setText(FakeR.getId("camera_gallery_label", "string"));
                gallery.setTag(GALLERY_COMPONENT);
                tabLayout.addTab(gallery);
        }

        TabLayout.Tab capture = tabLayout.newTab();
        if(components.contains(PHOTO_COMPONENT) || components.contains(VIDEO_COMPONENT)) {
                capture.setText(FakeR.getId("camera_photo_label", "string"));
                capture.setTag(currentTag);
                tabLayout.addTab(capture);
        }


      // With both photo and video, a separate video tab is added; with video alone, the capture
      // tab is relabelled, since createAdapter already put the camera fragment in video mode.
      if(components.contains(VIDEO_COMPONENT)) {
          if(components.contains(PHOTO_COMPONENT)) {
              TabLayout.Tab video = tabLayout.newTab();
              video.setText(FakeR.getId("camera_video_label", "string"));
              video.setTag(VIDEO_COMPONENT);
              tabLayout.addTab(video);
          }
          else
              capture.setText(FakeR.getId("camera_video_label", "string"));

          // createAdapter creates cameraFragment whenever video is requested, so it exists here;
          // update then dims and locks the tabs while the observed value is true.
          cameraFragment.getVideoCaptureState().addObserver(this);
      }

        tabLayout.getTabAt(mPager.getCurrentItem()).select();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Example: with photo and video requested, the adapter has only the camera page,
                // tagged 2. Picking the video tab gives tag 3, which differs from currentTag 2, so
                // setVideoMode runs and currentTag becomes 3. getFragmentIndexForTag(3) then falls
                // back to page 0, which keeps the camera page shown.
                int selectedPosition = tabLayout.getSelectedTabPosition();
                Integer selectedTag = (Integer) tab.getTag();

                // A tab with no tag takes the adapter tag at the same position.
                if(selectedTag == null) {
                    selectedTag = mAdapter.getTag(selectedPosition);
                }
                // Reselecting the active component does nothing; selectedTag is unboxed for the
                // comparison.
                if(selectedTag != currentTag) {
                    switch (selectedTag) {
                        case GALLERY_COMPONENT:
                            mediaPickerFragment.deselectAll();
                            break;
                        case VIDEO_GALLERY_COMPONENT:
                            mediaPickerFragment.deselectAll();
                            break;
                        case PHOTO_COMPONENT:
                            cameraFragment.setPictureMode();
                            break;
                        case VIDEO_COMPONENT:
                            // With video alone the camera is already in video mode, so no mode
                            // switch is made.
                            if(components.contains(PHOTO_COMPONENT))
                                cameraFragment.setVideoMode();

                            break;
                    }

                    currentTag = selectedTag;
                    int position = mAdapter.getFragmentIndexForTag(selectedTag);
                    mPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    private ContainerAdapter createAdapter() {
        // Pages are built in a fixed order, picker first and then camera, tagged GALLERY_COMPONENT
        // and PHOTO_COMPONENT in a parallel list, so a page index and its tag share a position.
        ContainerAdapter adapter = new ContainerAdapter(getSupportFragmentManager());

        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<Integer> tags = new ArrayList<>();

        ArrayList<Integer> mediaPickerTags = new ArrayList<>();
        if (components.contains(GALLERY_COMPONENT))
            mediaPickerTags.add(VIDEO_GALLERY_COMPONENT);
        if (components.contains(VIDEO_GALLERY_COMPONENT))
            mediaPickerTags.add(GALLERY_COMPONENT);

        if (!mediaPickerTags.isEmpty()) {
            // The picker receives the collected gallery codes and is created only when that list
            // is non-empty.
            mediaPickerFragment = MediaPickerFragment.newInstance(this, null, mediaPickerTags);
            fragments.add(mediaPickerFragment);
            tags.add(GALLERY_COMPONENT);
        }


        if (components.contains(PHOTO_COMPONENT) || components.contains(VIDEO_COMPONENT)) {
            // One camera page serves photo and video alike.
            cameraFragment = CameraFragment.newInstance(this);
            fragments.add(cameraFragment);
            tags.add(PHOTO_COMPONENT);
        }

        // Video without photo sets media type 1 on the camera fragment up front; the fragment
        // exists here because the check above created it.
        if(components.contains(VIDEO_COMPONENT) && !components.contains(PHOTO_COMPONENT))
            cameraFragment.setMediaType(1);

        adapter.setFragments(fragments, tags);

        return adapter;
    }

    private void checkPermissions() {
        // Storage counts as held only when both read and write are granted.
        boolean hasStorageRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasStorageWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasStorage = hasStorageRead && hasStorageWrite;
        // Camera and microphone count as held when the components don't need them: camera when
        // neither photo nor video is requested, microphone when video is not requested.
        boolean hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED || (!components.contains(PHOTO_COMPONENT) && !components.contains(VIDEO_COMPONENT));
        boolean hasMicrophone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED || !components.contains(VIDEO_COMPONENT);

        List<String> permissions = new ArrayList<>();

        if(!hasCamera || !hasStorage || !hasMicrophone) {
            if (!hasCamera)
                permissions.add(Manifest.permission.CAMERA);
            if (!hasStorage) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                // From Android Q on, only read storage is requested.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!hasMicrophone)
                permissions.add(Manifest.permission.RECORD_AUDIO);

            // Request code 0; the answer arrives in onRequestPermissionsResult, which calls init
            // only if every result is a grant.
            if (!permissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissions.toArray(new String[0]), 0);
        }
        else
            init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as delivered when the request is interrupted, counts as refused.
        boolean accepted = grantResults.length > 0;

        // A single denial makes accepted false for good.
        for (int grantResult : grantResults)
            accepted = accepted && grantResult == PackageManager.PERMISSION_GRANTED;

        if(accepted)
            init();
        else {
            // The cancel result carries the launching intent with an "errorMessage" extra. It is
            // set before the dialog, so it is in place whichever way the activity finishes.
            Intent intent = this.getIntent();
            intent.putExtra("errorMessage", "Unable to get permissions");
            this.setResult(RESULT_CANCELED, intent);

            // Both the done button and any dismissal of the dialog finish the activity.
            permissionsDialog = new AlertDialog.Builder(this)
                .setTitle("Denied Permission")
                .setMessage("Permissions have been denied. Please enable permissions by going into the Settings menu in order to use this feature.")
                .setPositiveButton(FakeR.getId("camera_alert_done", "string"), (dialog, which) -> finish())
                .setOnDismissListener(dialog -> finish())
                .create();

            permissionsDialog.show();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The tab strip is the TabLayout's first child, with one view per tab in tab order; arg
        // must be a Boolean.
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        // true dims every tab to 30% opacity and blocks clicks; false restores full opacity and
        // clicks.
        if((Boolean)arg) {
            for(int i = 0; i < tabLayout.getTabCount(); i++) {
                tabStrip.getChildAt(i).setClickable(false);
                tabStrip.getChildAt(i).setAlpha(0.3f);
            }
        }
        else {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabStrip.getChildAt(i).setClickable(true);
                tabStrip.getChildAt(i).setAlpha(1f);
            }
        }
    }

    /**
     * Keeps fragments and tags as parallel lists, so page i shows fragments[i] and is tagged
     * tags[i].
     */
    protected static class ContainerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private ArrayList<Integer> tags = new ArrayList<>();

        private ContainerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        Integer getTag(int position) {
            return tags.get(position);
        }

        Integer getFragmentIndexForTag(int tag) {
            // The tag is looked up directly first; a missing video tag is retried as photo and a
            // missing video gallery tag as gallery, and any other missing tag yields null.
            // Example: tags [1, 2] and tag 0 give index -1, so the lookup retries with 1 and
            // returns 0.
            int pos = tags.indexOf(tag);

            if (pos >= 0) {
                return pos;
            } else if (tag == VIDEO_COMPONENT) {
                return getFragmentIndexForTag(PHOTO_COMPONENT);
            } else if (tag == VIDEO_GALLERY_COMPONENT) {
                return getFragmentIndexForTag(GALLERY_COMPONENT);
            }
            return null;
        }

        /**
         * Appends to both lists, so the two collections must have equal size and matching order.
         */
        void setFragments(Collection<Fragment> newFragments, Collection<Integer> newTags) {
            fragments.addAll(newFragments);
            tags.addAll(newTags);
        }
    }


}
