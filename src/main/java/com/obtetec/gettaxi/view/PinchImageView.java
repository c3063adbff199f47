/*
 * Keeps its own zoom state: scale is the zoom against the fitted picture, and matrix is the
 * transform drawn while zoomed. A pinch scales the matrix about the fingers and one finger pans
 * it. Reaching 1x, or a double tap, drops both back to FIT_CENTER, so any pan ends whenever the
 * zoom does. Both gesture detectors see every touch before the pan is handled.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers (up to 4x), pans while zoomed and returns to the fitted
 * picture on a double tap or when zoomed back out. A single tap is a click.
 */
public class PinchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * 1 means not zoomed; onTouchEvent pans and blocks the parent only above it.
     */
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is clamped, then applied as a ratio to the current one. At scale
                // 2, a factor of 3 gives 6, clamped to 4, so the matrix scales by 4 / 2 = 2 about
                // the focus point.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Zooming out to the floor returns to the fitted picture and discards any pan,
                // rather than keeping a matrix near 1x.
                if (newScale == 1f) {
                    reset();
                } else {
                    toMatrixMode();
                    matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                    scale = newScale;
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Called only once the detector rules out a double tap, so a double tap resets
                // without also clicking.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                reset();
                return true;
            }
        });
    }

    /** Starts matrix scaling from the picture as it is currently fitted. */
    private void toMatrixMode() {
        // Copying the fitted matrix before switching to MATRIX keeps the picture where FIT_CENTER
        // drew it. Switching with an empty matrix would draw it at its own size from the corner.
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
    }

    private void reset() {
        scale = 1f;
        matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The baseline is updated on every move, even when not panning, so the first pan
                // after a pinch starts from the last finger spot instead of jumping.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger pans a zoomed picture.
                if (scale > 1f && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // While zoomed the parent (a pager) must not take the gesture.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        // Always true, so this view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
