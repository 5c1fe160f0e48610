/*
 * Clips the image drawing to a rounded rectangle. setCornerRadiiDP converts the four radii from dp
 * to pixels into the eight-value array that Path.addRoundRect reads. onDraw rebuilds the path at
 * the view's current size each time before letting ImageView draw inside it.
 */
package com.solteto.plugincallplusme.callplusme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that rounds the corners chosen with setCornerRadiiDP of what it draws.
 */
public class SelectableRoundedImageView extends ImageView {
    // top-left, top-right, bottom-right, bottom-left, each as an x and y radius in pixels
    private final float[] mRadii = new float[8];
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();

    public SelectableRoundedImageView(Context context) {
        super(context);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadiiDP(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        float density = getResources().getDisplayMetrics().density;
        // Puts the corners in the path's clockwise order; the parameters list bottom-left before
        // bottom-right. E.g. 8 dp at density 2 gives 16 px for both the x and the y radius.
        float[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < corners.length; i++) {
            mRadii[2 * i] = corners[i] * density;
            mRadii[2 * i + 1] = corners[i] * density;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(0, 0, getWidth(), getHeight());
        // Rebuilt on every draw, so a size change needs no extra handling; all-zero radii give
        // square corners.
        mClipPath.reset();
        mClipPath.addRoundRect(mBounds, mRadii, Path.Direction.CW);
        // Save and restore keep the clip from reaching anything the canvas draws after this view.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
