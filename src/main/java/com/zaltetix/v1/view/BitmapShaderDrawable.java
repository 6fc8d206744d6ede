/*
 * Paints a bitmap through a clamped BitmapShader so that it fills the drawable's area by cropping
 * instead of stretching. onBoundsChange works out one shader matrix for each new size. draw only
 * fills the stored rectangle with the paint, so the picture's placement changes only when the
 * bounds change. Alpha and colour filter go straight to the same paint.
 */
package com.zaltetix.v1.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BitmapShaderDrawable extends Drawable {
    protected final BitmapShader shader;
    protected final Paint paint;
    protected final Bitmap bitmap;
    protected final RectF bitmapRect;
    protected final int bitmapWidth;
    protected final int bitmapHeight;
    protected final RectF bounds = new RectF();
    /**
     * Rows cut from the top in the wide case: 8% of the height, truncated, so a 500-pixel-high
     * bitmap gives 40.
     */
    protected final int inset;

    public BitmapShaderDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        inset = (int) (0.08 * bitmapHeight);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        paint.setFilterBitmap(true);
        paint.setDither(true);

    }

    // Scales the bitmap to cover the bounds; a wider bitmap is centred horizontally
    // and shifted up so its top inset is cut off.
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Keeps only the size, anchored at the origin; draw fills this rectangle, so the matrix
        // offsets below are measured from that same corner.
        this.bounds.set(0, 0, bounds.width(), bounds.height());
        int boundsWidth = (int) this.bounds.width();
        int boundsHeight = (int) this.bounds.height();

        float scale, dx = 0, dy;
        // Compares aspect ratios by cross-multiplying, with no division; equal aspects take the
        // else branch. Example: a 1000x500 bitmap in 100x100 bounds gives 100000 > 50000, so scale
        // = 100/460 ≈ 0.217, dx rounds to -59 and dy to -9.
        if (bitmapWidth * boundsHeight > boundsWidth * bitmapHeight) {
            scale = boundsHeight / (float) (this.bitmapHeight - inset);
            dx = (boundsWidth - bitmapWidth * scale) * 0.5f;
            dy = -inset * scale;
        } else {
            // Fits the width, so a taller bitmap loses equal amounts at top and bottom, and no
            // inset is applied.
            scale = boundsWidth / (float) this.bitmapWidth;
            dy = (boundsHeight - bitmapHeight * scale) * 0.5f;
        }

        Matrix shaderMatrix = new Matrix();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(Math.round(dx), Math.round(dy));
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
