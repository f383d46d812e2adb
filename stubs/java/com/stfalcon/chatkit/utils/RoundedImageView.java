// Stand-in for chatkit's RoundedImageView (com.stfalcon.chatkit.utils), written from this app's callers.
package com.stfalcon.chatkit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose corners are cut round, each with its own radius.
 */
public class RoundedImageView extends ImageView {

    private float[] radii;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each argument is a dimension resource for that corner's radius, or 0 for a square corner.
     */
    public void setCorners(int leftTop, int rightTop, int rightBottom, int leftBottom) {
        float lt = radius(leftTop);
        float rt = radius(rightTop);
        float rb = radius(rightBottom);
        float lb = radius(leftBottom);
        radii = new float[]{lt, lt, rt, rt, rb, rb, lb, lb};
        invalidate();
    }

    private float radius(int dimenRes) {
        return dimenRes == 0 ? 0 : getResources().getDimension(dimenRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radii != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(bounds, radii, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
