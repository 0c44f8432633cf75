/*
 * Shows a live Camera preview turned 90 degrees and sized to a 4:3 height-to-width box, and turns
 * touches into camera settings. The four-argument constructor registers this view as its holder's
 * callback, so surfaceCreated attaches the camera once the surface exists; release removes that
 * callback and leaves the camera itself to the caller. In onTouchEvent, a two-finger pinch records
 * a baseline spacing and zoom level, which handleZoom then scales against the screen width. A
 * single tap that stays within FOCUS_THRESHOLD is mapped into the camera's area coordinates,
 * passed to doTouchFocus and marked with the FocusIndicatorView.
 */
package cloud.cysalia.camera.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;

import cloud.cysalia.camera.helper.AnimationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
    /**
     * Stays null with the one-argument constructor; surfaceCreated and onTouchEvent check for that
     * before any camera call.
     */
    private Camera mCamera;
    /**
     * Kept so that release can remove the same callback that the constructor added.
     */
    private SurfaceHolder holder;

    FocusIndicatorView focusIndicator;
    ProgressBar zoomIndicator;

    /**
     * How far, in pixels along x or y, a finger may drift from its ACTION_DOWN point and still
     * count as a focus tap.
     */
    static final int FOCUS_THRESHOLD = 150;
    /**
     * On success it cancels autofocus, which releases the focus lock; on failure it does nothing.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
        public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {
            if(autoFocusSuccess){
                CameraPreview.this.mCamera.cancelAutoFocus();
            }
        }
    };

    /**
     * Set on ACTION_DOWN; cleared by a move past the threshold or by any two-finger event; read on
     * ACTION_UP.
     */
    boolean shouldFocus = false;
    Point originalPoint = null;

    /**
     * Pinch baseline set on ACTION_POINTER_DOWN and reset to null on ACTION_POINTER_UP; handleZoom
     * unboxes it, so a move without that down throws, and onTouchEvent's catch logs it.
     */
    Float originalZoomDistance = null;

    Integer originalZoom = null;

    boolean isZooming = false;

    /**
     * Leaves the camera, holder and indicators null and registers no callback, so no preview is
     * attached.
     */
    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, Camera camera, FocusIndicatorView focusIndicator, ProgressBar zoomIndicator) {
        super(context);
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);

        this.focusIndicator = focusIndicator;
        this.zoomIndicator = zoomIndicator;

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            if(mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                // The focus mapping in onTouchEvent relies on this quarter turn.
                mCamera.setDisplayOrientation(90);
            }
        } catch (IOException e) {
            // The failure is only logged, and the preview stays blank.
            Log.d("CameraView", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored: a width of 1080 gives a height of 1440.
        int h = (int)(w * (4.0f / 3.0f));
        // Height follows the width at a 4:3 ratio
        setMeasuredDimension(w,h);
    }

    public void release() {
        holder.removeCallback(this);
    }


    /**
     * Expects a rect in the camera's -1000..1000 space; one area with the highest weight, 1000,
     * serves for both focus and metering. Any failure, such as unsupported areas, is printed and
     * swallowed.
     */
    public void doTouchFocus(final Rect tfocusRect){
        try {

            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters param = mCamera.getParameters();
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            mCamera.setParameters(param);

            mCamera.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Determine the space between the first two fingers */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two fingers pinch to zoom; a single tap that doesn't move too far focuses on the touched area.
        try {
            final float x = event.getX();
            final float y = event.getY();

            // Masking drops the pointer index, so POINTER_DOWN and POINTER_UP match whichever
            // finger moves.
            int action = event.getActionMasked();
            Camera.Parameters params = null;
            if (mCamera != null) {
                params = mCamera.getParameters();
                // Any other count, three or more included, falls to the single-finger branch.
                if(event.getPointerCount() == 2){
                    shouldFocus = false;

                    switch(action){
                        case MotionEvent.ACTION_POINTER_DOWN:
                            isZooming = true;
                            // The baseline is taken when the second finger lands, so later moves
                            // are measured against this spacing and zoom.
                            originalZoomDistance = getFingerSpacing(event);
                            originalZoom = params.getZoom();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if(params.isZoomSupported()){
                                zoomIndicator.clearAnimation();
                                zoomIndicator.setVisibility(VISIBLE);
                                mCamera.cancelAutoFocus();
                                handleZoom(getFingerSpacing(event), params);
                            }
                            break;

                        // The lifting pointer is still counted here, so this branch sees it with a
                        // count of 2.
                        case MotionEvent.ACTION_POINTER_UP:
                            isZooming = false;
                            originalZoomDistance = null;
                            originalZoom = null;
                            AnimationHelper.fadeOut(zoomIndicator, 1500);
                            break;
                    }
                }
                else {

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            shouldFocus = true;
                            originalPoint = new Point((int) event.getX(), (int) event.getY());
                            break;
                        case MotionEvent.ACTION_UP:
                            if (shouldFocus) {
                                Point touchPoint = new Point((int) x, (int) y);
                                // The focus box is 200 x 200 px around the touch, cut to the
                                // view, so a tap near an edge stays inside the camera's range.
                                Rect touchRect = new Rect(
                                        (int) (x - 100),
                                        (int) (y - 100),
                                        (int) (x + 100),
                                        (int) (y + 100));
                                touchRect.intersect(0, 0, this.getWidth(), this.getHeight());

                                // Maps view pixels to the camera's -1000..1000 area space, turned
                                // back a quarter to the sensor, as the preview is shown turned 90
                                // degrees: the view's top edge is the sensor's left, its left edge
                                // the sensor's bottom. On a 1080 px wide view, a left edge of 440
                                // gives a bottom of 1000-440*2000/1080 = 186 (integer division).
                                final Rect targetFocusRect = new Rect(
                                        touchRect.top * 2000 / this.getHeight() - 1000,
                                        1000 - touchRect.right * 2000 / this.getWidth(),
                                        touchRect.bottom * 2000 / this.getHeight() - 1000,
                                        1000 - touchRect.left * 2000 / this.getWidth());

                                doTouchFocus(targetFocusRect);

                                // The marker goes at the raw touch point, not at the clipped
                                // rect's centre.
                                focusIndicator.show(touchPoint);
                                focusIndicator.invalidate();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // With a down at (500,500), a move to (660,500) differs by 160 > 150
                            // and cancels the tap.
                            if (Math.abs(x - originalPoint.x) > FOCUS_THRESHOLD || Math.abs(y - originalPoint.y) > FOCUS_THRESHOLD) {
                                shouldFocus = false;
                            }
                            break;
                    }
                }
            }
        }
        catch(Exception e){
            // The event is still consumed after an error.
            Log.d("CameraPreview","There was an error handling a preview touch event.");
        }
        // Returning true for every event keeps the whole gesture stream coming to this view.
        return true;
    }

    /**
     * A spacing change of one screen width moves the zoom by maxZoom steps. With maxZoom 60, a
     * width of 1080, a growth of 270 and a base of 10: 270/1080 = 0.25, and 0.25*60 = 15, so the
     * zoom is 25, then clamped to 0..maxZoom.
     */
    private void handleZoom(float currentSpacing, Camera.Parameters params) {
        int amountChange = 0;
        int maxZoom = params.getMaxZoom();

        float spacingDiff = currentSpacing - originalZoomDistance;

        // The cast requires the context to be an Activity; otherwise the ClassCastException ends
        // up in onTouchEvent's catch.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        float finalPercent = spacingDiff / width;

        amountChange = ((int)(finalPercent * maxZoom)) + originalZoom;

        if(amountChange <= maxZoom) {
            if (amountChange < 0)
                amountChange = 0;
        }
        else{
            amountChange = maxZoom;
        }

        params.setZoom(amountChange);
        mCamera.setParameters(params);

        // The zoom level is scaled to the bar's range; with max 100, 25*100/60 gives 41.
        int zoomTarget = (int)((float) zoomIndicator.getMax() * amountChange / maxZoom);

        zoomIndicator.setProgress(zoomTarget);
    }
}
