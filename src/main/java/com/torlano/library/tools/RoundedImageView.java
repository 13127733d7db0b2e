/*
 * Draws a bitmap image with rounded corners by masking it in an offscreen layer. Only a
 * BitmapDrawable with a positive radius is masked. Any other drawable, or a radius of 0 as left by
 * the one-argument constructor, draws through the normal ImageView path.
 */
package com.torlano.library.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torlano.library.R;

public class RoundedImageView extends AppCompatImageView {

    private float mCornerRadius;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedImageView);
        if (styledAttributes != null) {
            mCornerRadius = styledAttributes.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
            styledAttributes.recycle();
        }
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
    }

    /**
     * Created once and reused on every draw, so onDraw allocates no Xfermode or RectF.
     */
    private final PorterDuffXfermode porterDuffXfermode =
            new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private final RectF rectF = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable imageDrawable = getDrawable();
        if (imageDrawable instanceof BitmapDrawable && mCornerRadius > 0) {
            Paint paint = ((BitmapDrawable) imageDrawable).getPaint();
            Rect bounds = imageDrawable.getBounds();
            rectF.set(bounds);
            // Maps the drawable bounds through the image matrix and the padding, as the base
            // draw does, so the mask matches where the scaled bitmap lands.
            getImageMatrix().mapRect(rectF);
            rectF.offset(getPaddingLeft(), getPaddingTop());
            // The layer starts transparent, and the black rounded rect drawn into it is the mask;
            // SRC_IN then keeps bitmap pixels only where that mask is opaque.
            int sc = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
            Xfermode xfermode = paint.getXfermode();
            // The drawable's own paint gets SRC_IN, so the bitmap that super.onDraw draws with it
            // is composited into the mask; the old mode is put back afterwards so the drawable
            // draws normally elsewhere.
            paint.setXfermode(porterDuffXfermode);
            super.onDraw(canvas);
            paint.setXfermode(xfermode);
            // Restoring composites the masked layer onto the view's canvas.
            canvas.restoreToCount(sc);
        }else {
            super.onDraw(canvas);
        }
    }
}
