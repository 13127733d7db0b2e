/*
 * Clips a FrameLayout's children to a rounded rectangle whose radius comes from the corner_radius
 * attribute or from setCornerRadius. The clip path is rebuilt from the current size in
 * onSizeChanged and in setCornerRadius, and dispatchDraw applies it around the drawing of the
 * children. A radius of 0 drops the path, so children draw unclipped.
 */
package com.torlano.library.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torlano.library.R;

public class RoundedFrameLayout extends FrameLayout {

    private Path    path;
    private float   cornerRadius;

    public RoundedFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Load attributes
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout);
        // With no attributes the dimension falls back to 0, so onSizeChanged leaves the path null
        // until a radius is set.
        if (styledAttributes != null) {
            cornerRadius = styledAttributes.getDimension(R.styleable.RoundedFrameLayout_corner_radius, 0);
            styledAttributes.recycle();
        }
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        if (cornerRadius != this.cornerRadius) {
            if (cornerRadius != 0) {
                path = new Path();
                // Before layout, getWidth and getHeight are 0 and give an empty rect;
                // onSizeChanged later rebuilds the path at the real size.
                path.addRoundRect(new RectF(0f, 0f, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
            } else
                path = null;
        }
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (cornerRadius != 0) {
            path = new Path();
            path.addRoundRect(new RectF(0f, 0f, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
        } else
            path = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and then restoring to this count undoes the clip after the children draw, so it
        // does not carry over to later drawing on this canvas.
        int count = canvas.save();
        if (path != null) canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
