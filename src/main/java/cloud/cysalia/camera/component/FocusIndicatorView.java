/*
 * Marks a tapped point by placing this image so that its centre sits on the point, using
 * RelativeLayout margins, then showing it and passing it to AnimationHelper.fadeOut with 750.
 */
package cloud.cysalia.camera.component;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import cloud.cysalia.camera.helper.AnimationHelper;

public class FocusIndicatorView extends AppCompatImageView {
    public FocusIndicatorView(Context ctx){
        super(ctx);
    }
    public FocusIndicatorView(Context ctx, AttributeSet attributeSet){
        super(ctx, attributeSet);
    }
    public void show(Point p){
        // The parent must be a RelativeLayout, or the cast fails. Before the first layout, width
        // and height are 0, so the top-left corner lands on the point.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();

        params.leftMargin = p.x - this.getWidth()/2;
        params.topMargin = p.y - this.getHeight()/2;
        this.setLayoutParams(params);

        this.setVisibility(VISIBLE);
        AnimationHelper.fadeOut(this, 750);
    }
}
