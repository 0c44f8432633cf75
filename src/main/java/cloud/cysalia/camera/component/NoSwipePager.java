/*
 * A ViewPager that ignores user touches, so pages change only through calls in code.
 */
package cloud.cysalia.camera.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import cloud.cysalia.camera.activity.ContainerActivity;

public class NoSwipePager extends ViewPager {

    public enum Direction{
        RIGHT,
        LEFT,
    }

    ContainerActivity activity;

    public NoSwipePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSwipePager(Context context) {
        super(context);
    }

    public void setActivity(ContainerActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Returning false from both methods means the pager never steals or consumes a gesture; its
     * children still get touches, but swipes never change pages.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent){
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

}
