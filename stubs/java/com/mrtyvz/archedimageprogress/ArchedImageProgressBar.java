// Stand-in for ArchedImageProgressBar, which no registry here serves: only the members the app calls.
// An indeterminate spinner: an image on a filled circle, with an arc turning around it.
// Sizes and the stroke are in dp, the arch length in degrees, the speed in degrees per frame.
package com.mrtyvz.archedimageprogress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArchedImageProgressBar extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint archPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Bitmap image;
    private int imageSize = 24;
    private float textSize = 13;
    private int circleSize = 45;
    private int archSize = 55;
    private int archLength = 120;
    private int archSpeed = 7;
    private float angle;

    public ArchedImageProgressBar(Context context) {
        this(context, null);
    }

    public ArchedImageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.GRAY);
        archPaint.setColor(Color.GRAY);
        archPaint.setStyle(Paint.Style.STROKE);
        archPaint.setStrokeCap(Paint.Cap.ROUND);
        archPaint.setStrokeWidth(dp(9));
    }

    public void setProgressImage(Bitmap image, int sizeDp) {
        this.image = image;
        this.imageSize = sizeDp;
        requestLayout();
        invalidate();
    }

    /** Kept for the caller; this spinner draws no text. */
    public void setProgressTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setCircleSize(int sizeDp) {
        circleSize = sizeDp;
        requestLayout();
    }

    public void setArchSize(int sizeDp) {
        archSize = sizeDp;
        requestLayout();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setArchColor(int color) {
        archPaint.setColor(color);
        invalidate();
    }

    public void setArchLength(int degrees) {
        archLength = degrees;
    }

    public void setArchStroke(int strokeDp) {
        archPaint.setStrokeWidth(dp(strokeDp));
        requestLayout();
    }

    public void setArchSpeed(int degreesPerFrame) {
        archSpeed = degreesPerFrame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Math.ceil(Math.max(dp(circleSize), dp(archSize) + archPaint.getStrokeWidth()));
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, dp(circleSize) / 2f, circlePaint);
        float r = dp(archSize) / 2f;
        rect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(rect, angle, archLength, false, archPaint);
        if (image != null) {
            float half = dp(imageSize) / 2f;
            rect.set(cx - half, cy - half, cx + half, cy + half);
            canvas.drawBitmap(image, null, rect, null);
        }
        angle = (angle + archSpeed) % 360;
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
