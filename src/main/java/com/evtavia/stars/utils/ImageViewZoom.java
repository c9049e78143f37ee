/*
 * Pinch steps go through a ScaleGestureDetector whose listener multiplies the running scale and
 * posts the same factor onto zoomMatrix around the fingers' focus point, while one-finger moves
 * translate that matrix when zoomed. Both paths share scale and zoomMatrix, and onTouchEvent feeds
 * the detector before it tests isInProgress.
 */
package com.evtavia.stars.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that pinch-zooms (1x to 4x) around the fingers and pans while zoomed. Zooming
 * back to 1x restores the scale type the image had before.
 */
public class ImageViewZoom extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix zoomMatrix = new Matrix();
    private ScaleType baseScaleType;
    private float scale = 1f;
    private float lastX, lastY;

    public ImageViewZoom(Context context) {
        this(context, null);
    }

    public ImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that scale times factor stays within 1..MAX_SCALE. At scale
                // 3, a detector factor of 2 becomes min(2, 4/3) = 1.33, which gives 4.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                // This branch runs only when leaving 1x. It saves the old scale type and seeds the
                // matrix from the image's current one, so the zoom continues from the picture as
                // laid out rather than from identity.
                if (scale == 1f && factor != 1f) {
                    baseScaleType = getScaleType();
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                scale *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                if (scale <= 1f) {
                    // Resetting to exactly 1 makes the next pinch take the branch above again, and
                    // the saved scale type then lays the image out afresh.
                    scale = 1f;
                    setScaleType(baseScaleType);
                } else {
                    setImageMatrix(zoomMatrix);
                }
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !scaleDetector.isInProgress()) {
            // Each move is measured from the previous event, so every step adds only the finger's
            // latest change.
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(zoomMatrix);
            lastX = event.getX();
            lastY = event.getY();
        }
        super.onTouchEvent(event);
        return true;
    }
}
