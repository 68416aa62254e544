/*
 * Clips everything the ImageView draws to a rounded rectangle that covers the whole view, rebuilt
 * from the current size on each draw.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips its content to rounded corners.
 */
public class RoundCornerImageView extends ImageView {

    /**
     * Static, so a change affects every instance at its next draw; the value serves as both the x
     * and y radius.
     */
    public static float cornerRadius = 18.0f;

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public RoundCornerImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path clip = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip must be in place before super.onDraw, so that the image is drawn inside the
        // rounded shape.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
