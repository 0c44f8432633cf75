/*
 * Shows a picture fitted to the view and lets the user zoom it with two fingers and pan it with
 * one by changing a single image matrix. setImageBitmap and onSizeChanged both refit the picture
 * and reset the zoom. onTouchEvent feeds each event first to the scale detector and, when no pinch
 * is in progress, to the gesture detector. Scale gestures and scrolls both post their change onto
 * the shared matrix and then reapply it, so pan and zoom build on each other.
 */
package cloud.cysalia.camera.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its picture fitted to the view; one finger pans it and two fingers pinch-zoom it (1x to
 * 4x) through the image matrix. A tap still goes to the click listener.
 */
public class PanZoomImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * The zoom relative to the fitted picture, kept between 1 and MAX_SCALE. fit sets it back to
     * 1.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PanZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the accumulated zoom. At scale 3 with a factor of 2, the new scale is 4,
                // not 6.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Applies only the ratio to the current zoom, around the fingers' focus point. In
                // the case above that ratio is 4/3, so the total becomes 4.
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distance is the previous position minus the current one, so negating
                // it moves the picture with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Forwards taps so a click listener still fires even though onTouchEvent consumes
                // every event.
                return performClick();
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view's size is 0 until layout, so a bitmap set earlier is fitted again here once the
        // real size is known.
        fit();
    }

    /** Centres the whole picture in the view at scale 1. */
    private void fit() {
        if (getDrawable() == null) return;
        RectF picture = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // Scales while keeping the aspect ratio and centres the result. A 400x200 picture in a
        // 200x200 view becomes 200x100, shifted down by 50.
        matrix.setRectToRect(picture, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch is in progress, the gesture detector gets no events, so moving two fingers
        // does not also pan.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }
}
