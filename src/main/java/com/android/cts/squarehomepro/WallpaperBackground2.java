/*
 * Menu style that fills each view with the part of the wallpaper bitmap behind its screen
 * position, drawn 2% larger. onStop clears the old state and, when the "wallpaper" setting is 2
 * and the wallpaper is a bitmap, builds a mirrored BitmapShader and calls onStart. onStart works
 * out the scale that covers the screen and the scroll offset. draw maps the shader to the view's
 * screen rectangle, and without a shader it fills the view with one fixed color. handleTap moves
 * the image by one unit per 30 px cell of the tap position.
 */
package com.android.cts.squarehomepro;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

class WallpaperBackground2 extends MenuStyle {
    private RectF boundsRectF = new RectF();
    /**
     * Pixel size of the loaded wallpaper bitmap, set in onStop and used by onStart.
     */
    private float bitmapHeight;
    private float bitmapWidth;
    private Rect boundsRect = new Rect();
    private Paint fallbackPaint;
    private Matrix localMatrix = new Matrix();
    /**
     * Cell indexes from the last tap, added in draw as extra bitmap offsets of one unit per cell.
     */
    private int offsetCellX;
    private int offsetCellY;
    /**
     * Scroll offset in bitmap pixels, computed by onStart from the wallpaper offset fraction.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private Point screenSize = new Point();
    private Paint wallpaperPaint;
    private BitmapShader wallpaperShader;
    /**
     * At least 1, so a bitmap larger than the screen is never shrunk.
     */
    private float wallpaperScale;

    WallpaperBackground2() {
    }

    @Override
    boolean hasOverlay() {
        return true;
    }

    @Override
    void draw(Canvas canvas, View view) {
        if (this.wallpaperShader != null) {
            CommonUtils.fillViewScreenRect(view, this.boundsRect);
            this.localMatrix.reset();
            this.localMatrix.setScale(this.wallpaperScale * 1.02f, this.wallpaperScale * 1.02f);
            // The offsets are applied in bitmap space, then the 2% enlarged scale, then the view's
            // screen position moves the image back; with scale 1, no offsets and a view at screen
            // left 100, view x 0 shows bitmap column 100.
            this.localMatrix.preTranslate((-this.offsetX) - ((float) this.offsetCellX), (-this.offsetY) - ((float) this.offsetCellY));
            Matrix matrix = this.localMatrix;
            Rect rect = this.boundsRect;
            matrix.postTranslate((-((float) rect.left)) * 1.02f, (-((float) rect.top)) * 1.02f);
            this.wallpaperShader.setLocalMatrix(this.localMatrix);
            // The shape is filled in view coordinates, rounded when tiles are rounded.
            this.boundsRectF.set(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight());
            if (BaseTile.roundEnabled) {
                RectF rectF = this.boundsRectF;
                float f = BaseTile.cornerRadius;
                canvas.drawRoundRect(rectF, f, f, this.wallpaperPaint);
                return;
            }
            canvas.drawRect(this.boundsRectF, this.wallpaperPaint);
        } else if (this.fallbackPaint != null) {
            this.boundsRectF.set(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight());
            if (BaseTile.roundEnabled) {
                RectF rectF2 = this.boundsRectF;
                float f2 = BaseTile.cornerRadius;
                canvas.drawRoundRect(rectF2, f2, f2, this.fallbackPaint);
                return;
            }
            canvas.drawRect(this.boundsRectF, this.fallbackPaint);
        } else {
            // The fallback paint is created on the first draw without a shader and reused until
            // onStop clears it.
            this.fallbackPaint = new Paint();
            this.fallbackPaint.setStyle(Paint.Style.FILL);
            this.fallbackPaint.setAntiAlias(false);
            this.fallbackPaint.setColor(1351125128);
            this.boundsRectF.set(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight());
            if (BaseTile.roundEnabled) {
                RectF rectF3 = this.boundsRectF;
                float f3 = BaseTile.cornerRadius;
                canvas.drawRoundRect(rectF3, f3, f3, this.fallbackPaint);
                return;
            }
            canvas.drawRect(this.boundsRectF, this.fallbackPaint);
        }
    }

    @Override
    boolean isReady() {
        return false;
    }

    @Override
    boolean isActive() {
        return true;
    }

    @Override
    boolean handleTap(int i, int i2, int i3) {
        // Integer division groups taps into 30 px cells, so x 95 and y 40 give cells 3 and 1; the
        // method returns true only when the cell changes.
        int i4 = i / 30;
        int i5 = i2 / 30;
        if (this.offsetCellX == i4 && this.offsetCellY == i5) {
            return false;
        }
        this.offsetCellX = i4;
        this.offsetCellY = i5;
        return true;
    }

    @Override
    void onStart() {
        if (this.wallpaperShader != null) {
            CommonUtils.getScreenSize(WallpaperHelper.getActivity(), this.screenSize);
            this.wallpaperScale = 1.0f;
            float f = this.bitmapWidth;
            Point point = this.screenSize;
            // The larger of the width and height ratios is used, so the scaled bitmap covers the
            // whole screen; a 1080 by 1920 bitmap on a 1440 by 2560 screen gives 1.333.
            if (f < ((float) point.x)) {
                this.wallpaperScale = ((float) point.x) / f;
            }
            float f2 = this.bitmapHeight;
            Point point2 = this.screenSize;
            if (f2 < ((float) point2.y)) {
                this.wallpaperScale = Math.max(this.wallpaperScale, ((float) point2.y) / f2);
            }
            this.wallpaperScale = Math.max(this.wallpaperScale, 1.0f);
            // The offset is the bitmap span left over after one screen's width, times the offset
            // fraction; a 2160 px wide bitmap, 1080 px screen, scale 1.25 and fraction 0.5 give
            // (2160 - 864) * 0.5 = 648.
            this.offsetX = (this.bitmapWidth - (((float) this.screenSize.x) / this.wallpaperScale)) * WallpaperHelper.getOffsetX();
            this.offsetY = (this.bitmapHeight - (((float) this.screenSize.y) / this.wallpaperScale)) * WallpaperHelper.getOffsetY();
        }
    }

    @Override
    void onStop() {
        // The old shader and paints are dropped first, so any other setting, a non-bitmap drawable
        // or a null bitmap leaves draw on the fallback color.
        this.wallpaperShader = null;
        this.wallpaperPaint = null;
        this.fallbackPaint = null;
        if (AppSettings.getInt(WallpaperHelper.getActivity(), "wallpaper", 0) == 2) {
            Drawable loadWallpaperDrawable = WallpaperHelper.loadWallpaperDrawable();
            if (loadWallpaperDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) loadWallpaperDrawable).getBitmap();
                if (bitmap != null) {
                    this.bitmapWidth = (float) bitmap.getWidth();
                    this.bitmapHeight = (float) bitmap.getHeight();
                    // MIRROR tiling shows reflected copies beyond the bitmap edges instead of
                    // stretching its edge pixels.
                    this.wallpaperShader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                    this.wallpaperPaint = new Paint();
                    this.wallpaperPaint.setShader(this.wallpaperShader);
                } else {
                    this.wallpaperShader = null;
                }
                // onStart is rerun so the scale and offsets match the newly loaded bitmap; with no
                // shader it changes nothing.
                onStart();
            }
        }
    }
}
