/*
 * Clips the drawn image to the largest circle centred in the view, then strokes a ring of
 * borderWidth pixels just inside that circle's edge. The ring is transparent until setBorderColor
 * is called. Both setters invalidate, so the next onDraw picks up the new colour or width.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Round image view: the picture is clipped to a circle and a coloured ring of the given width is
 * drawn around it.
 */
public class CircularBorderImageView extends AppCompatImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and reset on every draw instead of allocating a new path each frame.
     */
    private final Path clipPath = new Path();
    /**
     * A thin ring by default; callers widen it with setBorderWidth.
     */
    private int borderWidth = 4;

    public CircularBorderImageView(Context context) {
        this(context, null);
    }

    public CircularBorderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularBorderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // A transparent paint draws nothing, so no ring is visible until a colour is set.
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side keeps the circle inside the view. For example, a 100×60 view gives
        // centre (50, 30) and radius 30.
        float radius = Math.min(cx, cy);
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore confine the circular clip to the image, so later drawing is not clipped
        // by it.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        // A width of zero or less skips the ring.
        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the whole ring
            // inside the circle. With radius 30 and width 4, the circle is drawn at 28 and the
            // ring spans 26 to 30.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
