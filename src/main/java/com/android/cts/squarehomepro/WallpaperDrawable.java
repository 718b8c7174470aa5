/*
 * Paints a view with the part of a downscaled, grayscale, blurred wallpaper copy that lies behind
 * it on screen, or with a solid fill when no copy exists. onStop does the setup: it clears the
 * previous copy and shader, builds a new copy when the "wallpaper" setting is 2, queues a blur
 * task, and calls onStart, which fits the copy to the screen and sets the offsets. draw then
 * lazily builds a shader from the copy and maps it using scale, offsets and the view's screen
 * position. The copy, shader and paints are state shared by these three methods and are reset only
 * by onStop.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import app.display.TaskQueue;

class WallpaperDrawable extends MenuStyle {
    /**
     * Position in copy pixels of the screen's top-left corner within the copy, set by onStart.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private Paint bitmapPaint;
    /**
     * Size of the copy relative to the wallpaper; set to 0.4 when onStop builds a copy.
     */
    private float bitmapScale;
    private Rect bounds = new Rect();
    private Matrix shaderMatrix = new Matrix();
    private BitmapShader shader;
    /**
     * Grid unit divided by 8; a 1080-pixel short side gives 21 / 8 = 2, and short sides under 400
     * pixels give 0.
     */
    private int sampleSize;
    /**
     * Factor from copy pixels to screen pixels; reset to 1 by onStop, then only raised by onStart.
     */
    private float scale;
    private Point size = new Point();
    private Paint solidPaint;
    private RectF rect = new RectF();
    /**
     * Null means draw falls back to the solid fill.
     */
    private Bitmap wallpaperBitmap;
    /**
     * execute blurs wallpaperBitmap with sampleSize, ignoring blurBitmap's return value; run asks
     * the activity to update its indicator.
     */
    private TaskQueue.Task wallpaperListener = new TaskQueue.Task() {
        @Override
        public void execute() {
            CommonUtils.blurBitmap(WallpaperHelper.getActivity(), WallpaperDrawable.this.wallpaperBitmap, WallpaperDrawable.this.sampleSize, false, false, true);
        }

        @Override
        public void run() {
            WallpaperHelper.getActivity().updateIndicator();
        }
    };

    private int getGridUnit(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // One fiftieth of the shorter screen side, integer-divided: 1080x2340 gives 21.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 50;
    }

    @Override
    void draw(Canvas canvas, View view) {
        if (this.wallpaperBitmap != null) {
            // bounds receives the view's screen rect, and only its left and top are used below.
            CommonUtils.fillViewScreenRect(view, this.bounds);
            // Built once per copy; onStop nulls it so a new copy gets a new shader. CLAMP
            // stretches edge pixels where a view extends past the copy.
            if (this.shader == null) {
                this.shader = new BitmapShader(this.wallpaperBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                this.bitmapPaint = new Paint();
                this.bitmapPaint.setShader(this.shader);
                this.bitmapPaint.setAntiAlias(true);
                this.bitmapPaint.setFilterBitmap(true);
                this.bitmapPaint.setDither(true);
            }
            // Map the wallpaper copy so that the part behind this view shows through.
            this.shaderMatrix.reset();
            // Copy point b lands at (b - offset) * scale - bounds.left. E.g. scale 2.5, offsetX
            // 100, view left 300: copy column 220 maps to view x 0.
            this.shaderMatrix.setScale(this.scale, this.scale);
            this.shaderMatrix.preTranslate(-this.offsetX, -this.offsetY);
            this.shaderMatrix.postTranslate((float) (-this.bounds.left), (float) (-this.bounds.top));
            this.shader.setLocalMatrix(this.shaderMatrix);
            this.rect.set(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight());
            // Shape follows BaseTile's shared round-corner flag and radius.
            if (BaseTile.roundEnabled) {
                canvas.drawRoundRect(this.rect, BaseTile.cornerRadius, BaseTile.cornerRadius, this.bitmapPaint);
            } else {
                canvas.drawRect(this.rect, this.bitmapPaint);
            }
        } else {
            // Without a copy, a solid fill is drawn in the same shape; its paint is created once
            // and cleared by onStop.
            if (this.solidPaint == null) {
                this.solidPaint = new Paint();
                this.solidPaint.setStyle(Paint.Style.FILL);
                this.solidPaint.setAntiAlias(false);
                this.solidPaint.setColor(1351125128);
            }
            this.rect.set(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight());
            if (BaseTile.roundEnabled) {
                canvas.drawRoundRect(this.rect, BaseTile.cornerRadius, BaseTile.cornerRadius, this.solidPaint);
            } else {
                canvas.drawRect(this.rect, this.solidPaint);
            }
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
    void onStart() {
        // Scale starts at 1 from onStop and only grows here.
        if (this.wallpaperBitmap != null) {
            float width;
            float height;
            CommonUtils.getScreenSize(WallpaperHelper.getActivity(), this.size);
            width = (float) this.wallpaperBitmap.getWidth();
            height = (float) this.wallpaperBitmap.getHeight();
            // Scale grows until the copy covers the screen and reaches at least 1 / 0.4 = 2.5.
            // E.g. copy 864x768 on 1080x1920: 1080 / 864 = 1.25, 1920 / 768 = 2.5, so scale is
            // 2.5.
            if (width < ((float) this.size.x)) {
                this.scale = ((float) this.size.x) / width;
            }
            if (height < ((float) this.size.y)) {
                this.scale = Math.max(this.scale, ((float) this.size.y) / height);
            }
            this.scale = Math.max(this.scale, 1.0f / this.bitmapScale);
            // The overflow is spread by WallpaperHelper's factors: with the copy 864 wide and 1080
            // / 2.5 = 432 visible, overflow 432 times a factor of 0.5 gives offsetX 216.
            this.offsetX = (width - (((float) this.size.x) / this.scale)) * WallpaperHelper.getOffsetX();
            this.offsetY = (height - (((float) this.size.y) / this.scale)) * WallpaperHelper.getOffsetY();
        }
    }

    @Override
    void onStop() {
        // Clearing first means that if no new copy is built, draw falls back to the solid fill.
        this.shader = null;
        this.bitmapPaint = null;
        this.solidPaint = null;
        this.wallpaperBitmap = null;
        this.scale = 1.0f;
        // Other setting values, or a wallpaper without visible pixels, leave the solid fill.
        if (AppSettings.getInt(WallpaperHelper.getActivity(), "wallpaper", 0) == 2) {
            Drawable loadWallpaperDrawable = WallpaperHelper.loadWallpaperDrawable();
            if (WallpaperHelper.hasVisiblePixels(loadWallpaperDrawable)) {
                // An Exception or OutOfMemoryError is swallowed; if it comes from createBitmap,
                // wallpaperBitmap stays null and draw uses the solid fill.
                try {
                    // Build a downscaled grayscale copy of the wallpaper, blurred afterwards in the background.
                    this.bitmapScale = 0.4f;
                    // Sizes truncate: a 1080x1920 wallpaper gives 432x768. A zero intrinsic size
                    // makes createBitmap throw, which is caught below.
                    this.wallpaperBitmap = Bitmap.createBitmap((int) (((float) loadWallpaperDrawable.getIntrinsicWidth()) * this.bitmapScale), (int) (((float) loadWallpaperDrawable.getIntrinsicHeight()) * this.bitmapScale), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(this.wallpaperBitmap);
                    // The canvas scale lets the drawable draw at its intrinsic size yet land in
                    // the smaller bitmap.
                    canvas.scale(this.bitmapScale, this.bitmapScale);
                    loadWallpaperDrawable.setBounds(0, 0, loadWallpaperDrawable.getIntrinsicWidth(), loadWallpaperDrawable.getIntrinsicHeight());
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setSaturation(0.0f);
                    Paint paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    // A BitmapDrawable's bitmap is drawn directly with the filtered paint; other
                    // drawables are drawn into a layer, which applies the paint's filter when it
                    // is restored.
                    if (loadWallpaperDrawable instanceof BitmapDrawable) {
                        canvas.drawBitmap(((BitmapDrawable) loadWallpaperDrawable).getBitmap(), 0.0f, 0.0f, paint);
                    } else {
                        int layer = canvas.saveLayer(null, paint);
                        loadWallpaperDrawable.draw(canvas);
                        canvas.restoreToCount(layer);
                    }
                    this.sampleSize = getGridUnit(WallpaperHelper.getActivity()) / 8;
                    // sampleSize must be set before queuing because the task reads it.
                    AppSettings2.getInstance(WallpaperHelper.getActivity()).getTaskQueue().add(this.wallpaperListener);
                    // Recomputes scale and offsets for the new copy, since scale was reset above.
                    onStart();
                } catch (Exception | OutOfMemoryError th) {
                }
            }
        }
    }
}
