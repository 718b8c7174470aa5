/*
 * Draws a bitmap drawable clipped to a rounded rectangle, with an optional second drawable on top.
 * The base bitmap is never drawn directly: it is wrapped in a BitmapShader, and draw fills a round
 * rect with that shader. setBounds scales and moves the shader's matrix so the bitmap covers the
 * current bounds, which means bounds must be set before drawing. Alpha and color filter changes go
 * to the base, the shader paint and the overlay alike.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

class RoundedBitmapDrawable extends Drawable {
    private Drawable overlay;
    private Drawable base;
    private Matrix matrix;
    private BitmapShader shader;
    private Paint paint;
    private RectF bounds;

    /**
     * An overlay resource id of 0 or below means no overlay.
     */
    RoundedBitmapDrawable(Context context, int baseResId, int overlayResId) {
        Drawable baseDrawable = androidx.core.content.ContextCompat.getDrawable(context, baseResId);
        Drawable overlayDrawable = overlayResId > 0 ? androidx.core.content.ContextCompat.getDrawable(context, overlayResId) : null;
        setDrawables(baseDrawable, overlayDrawable);
    }

    RoundedBitmapDrawable(Drawable baseDrawable, Drawable overlayDrawable) {
        setDrawables(baseDrawable, overlayDrawable);
    }

    /**
     * The shader, matrix, paint and bounds rect are created only when the base is a
     * BitmapDrawable; the bitmap must be reached through getBitmap to build the shader.
     */
    private void setDrawables(Drawable baseDrawable, Drawable overlayDrawable) {
        if (baseDrawable instanceof BitmapDrawable) {
            this.overlay = overlayDrawable;
            this.base = baseDrawable;
            Matrix m = new Matrix();
            this.matrix = m;
            BitmapDrawable bmp = (BitmapDrawable) baseDrawable;
            Bitmap b = bmp.getBitmap();
            Shader.TileMode tile = Shader.TileMode.CLAMP;
            // CLAMP repeats the edge pixels outside the bitmap. Because setBounds scales the
            // bitmap to the bounds, the fill never reaches past it.
            BitmapShader bmps = new BitmapShader(b, tile, tile);
            this.shader = bmps;
            Paint p = new Paint();
            p.setShader(bmps);
            this.paint = p;
            this.bounds = new RectF();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = this.bounds;
        // The bounds are read again on every draw, so a bounds change takes effect at the next
        // frame. The corner radius is the static BaseTile.cornerRadius, shared by every instance.
        rect.set(getBounds());
        float f = BaseTile.cornerRadius;
        RectF rect2 = this.bounds;
        Paint p = this.paint;
        canvas.drawRoundRect(rect2, f, f, p);
        if (this.overlay != null) {
            // The overlay is drawn after the rounded base, square and unclipped, within the bounds
            // setBounds gave it.
            Drawable d = this.overlay;
            d.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        // The rounded corners are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // The paint alpha is the value that changes what draw paints, since the bitmap is drawn
        // through the paint.
        this.base.setAlpha(alpha);
        this.paint.setAlpha(alpha);
        if (this.overlay != null) {
            this.overlay.setAlpha(alpha);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The superclass call comes first so that getBounds, which draw reads, already holds the
        // new rect.
        super.setBounds(left, top, right, bottom);
        if (this.overlay != null) {
            this.overlay.setBounds(left, top, right, bottom);
        }
        this.base.setBounds(left, top, right, bottom);
        Matrix m = this.matrix;
        float width;
        float height;
        if (m != null) {
            m.reset();
            if (this.base instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) this.base;
                Bitmap b = bmp.getBitmap();
                // Scale is (right - left) / bitmap width, and likewise for height; bounds
                // 0..200 on a 100 px bitmap give 2.0, so the bitmap fills the rect.
                int tran = right - left;
                width = (float) tran;
                tran = b.getWidth();
                width /= tran;
                tran = bottom - top;
                height = (float) tran;
                int h = b.getHeight();
                height /= h;
            } else {
                width = (float) (right - left);
                int w = this.base.getIntrinsicWidth();
                width /= w;
                height = (float) (bottom - top);
                int h = this.base.getIntrinsicHeight();
                height /= h;
            }
            this.matrix.setScale(width, height);
            // Scaling comes before translating, so the scaled bitmap starts at the bounds' corner:
            // bounds 10,20 to 210,220 on a 100 px bitmap scale by 2, then shift by 10,20.
            this.matrix.postTranslate(left, top);
            this.shader.setLocalMatrix(this.matrix);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.base.setColorFilter(colorFilter);
        // The filter is set on the paint as well as the base, because draw paints through the
        // paint.
        this.paint.setColorFilter(colorFilter);
        Drawable d = this.overlay;
        if (d != null) {
            this.overlay.setColorFilter(colorFilter);
        }
    }
}
