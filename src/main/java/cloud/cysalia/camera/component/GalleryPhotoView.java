/*
 * A gallery cell that inflates its layout into itself and keeps the image, selection icon and
 * video badge views, always measured square. Selection dims the image, and the video badge shows a
 * time text from CameraHelper.msToMMSS.
 */
package cloud.cysalia.camera.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cloud.cysalia.FakeR;
import cloud.cysalia.camera.helper.CameraHelper;

public class GalleryPhotoView extends RelativeLayout {

    ImageView imageHolder;
    ImageView selectIcon;

    ImageView videoInfoBackground;

    TextView videoInfoText;

    public GalleryPhotoView(Context ctx)
    {
        super(ctx);
        // The layout and view ids are looked up by name and type through FakeR.getId, and the
        // layout is attached directly to this view.
        inflate(this.getContext(), FakeR.getId("camera_gallery_cell", "layout"), this);
        imageHolder = this.findViewById(FakeR.getId("image_holder", "id"));
        selectIcon = this.findViewById(FakeR.getId("selected_icon", "id"));
        videoInfoBackground = this.findViewById(FakeR.getId("video_info_background", "id"));
        videoInfoText = this.findViewById(FakeR.getId("video_info_text", "id"));
    }

    public void setSelectedVisibility(int visibility){
        selectIcon.setVisibility(visibility);
        // A selected cell's image drops to 0.7 alpha so that the icon stands out; any other
        // visibility restores full alpha.
        if(visibility == VISIBLE){
              imageHolder.setAlpha(0.7f);
        }
        else{
            imageHolder.setAlpha(1.0f);
        }
    }

    public void setScaleType(ImageView.ScaleType type){
        imageHolder.setScaleType(type);
    }

    public ImageView getImageView(){
        return imageHolder;
    }

    public void setVideoInfoVisibility(int visibility, int msTime){
        if(msTime > 0){
            System.out.print("TEST");
        }
        videoInfoBackground.setVisibility(visibility);
        videoInfoText.setVisibility(visibility);
        // The text is set even when the badge is hidden.
        videoInfoText.setText(CameraHelper.msToMMSS(msTime));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Passing the width spec as both specs makes every cell as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
