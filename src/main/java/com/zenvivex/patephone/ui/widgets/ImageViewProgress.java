/*
 * Draws a circular download-progress overlay on top of the image. In state 1, a pie slice grows
 * clockwise from the top and a filled dot is painted at the center. Colors and sizes live in three
 * paints that initPaints rebuilds whenever a color changes, and onLayout caches the arc bounds so
 * onDraw allocates nothing.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvivex.patephone.R;

/**
 * A {@link androidx.appcompat.widget.AppCompatImageView} subclass
 * to represent download progress with a circular indicator.
 */
public class ImageViewProgress extends androidx.appcompat.widget.AppCompatImageView {

    private final Paint progressPaint;
    private final Paint darkPaint;
    private final Paint tintPaint;

    /**
     * Starts at 0; only 1 draws progress, and any other value shows just the image.
     */
    private int state;

    private float sweepAngle;

    // half the stroke width, used as inset for the arc bounds
    private float strokeInset;

    /**
     * Radius of the center dot, taken from the space_10dp dimension.
     */
    private float dotRadius;

    private final RectF arcBounds = new RectF();

    /**
     * Width cached at layout. The center dot uses it for both coordinates, so the dot is centered
     * only in a square view.
     */
    private int viewWidth;

    private int tintColor = Color.WHITE;
    private int darkColor = Color.TRANSPARENT;

    public ImageViewProgress(Context context) {
        super(context);
        state = 0;

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    public ImageViewProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = 0;

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    public ImageViewProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = 0;

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    private void initPaints() {
        // The stroke width and dot radius come from dimension resources and are read again on
        // every color change.
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.default_space_quarter);
        strokeInset = strokeWidth * 0.5f;
        dotRadius = getResources().getDimensionPixelSize(R.dimen.space_10dp);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(tintColor);
        progressPaint.setStrokeWidth(strokeWidth);

        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(darkColor);

        tintPaint.setStyle(Paint.Style.FILL);
        tintPaint.setColor(tintColor);
    }

    public void setTintColor(int color) {
        tintColor = color;
        initPaints();
        invalidate();
    }

    public void setDarkColor(int color) {
        darkColor = color;
        initPaints();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = getWidth();
        // The bounds are inset by half the stroke so the stroke, which straddles the path, stays
        // inside the view; for example, a 4 px stroke in a 48 px view gives bounds from 2 to 46.
        arcBounds.left = 0 + strokeInset;
        arcBounds.top = 0 + strokeInset;
        arcBounds.right = right - left - strokeInset;
        arcBounds.bottom = bottom - top - strokeInset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == 1) {
            // Starting at -90 degrees puts the slice origin at the top, and useCenter true closes
            // the arc into a pie wedge.
            canvas.drawArc(arcBounds, -90, sweepAngle, true, progressPaint);
            // drawing an inner circle
            canvas.drawCircle((float)viewWidth / 2, (float)viewWidth / 2, dotRadius, darkPaint);
        }
    }

    /**
     * Setting progress determines the angle of the pie-shaped slice in the
     * center of the view
     *
     * @param progress current download progress, 0 to 100
     */
    public void setProgress(int progress) {
        // Maps 0 to 100 onto degrees: 25 gives 90 and 100 gives a full circle. Values outside that
        // range are not clamped.
        sweepAngle = progress * 3.6f;
        invalidate();
    }

    /**
     * The progress is drawn only in state 1.
     *
     * @param state current state
     */
    public void setState(int state) {
        this.state = state;
        invalidate();
    }
}
