/*
 * Draws a view's background from a downscaled, blurred copy of the wallpaper, offset by the view's
 * screen position so that separate views show matching parts of one image. onStop clears the
 * cached bitmap and paints, and rebuilds them only when the "wallpaper" setting equals 2 and the
 * wallpaper has visible pixels. The rebuild renders a small bitmap, queues a blur task and calls
 * onStart to compute scale and offsets. draw then maps a clamped BitmapShader through those
 * values, or fills translucent gray when there is no bitmap.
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
import android.graphics.drawable.Drawable;
import android.view.View;

import app.display.TaskQueue;

class WallpaperBackground extends MenuStyle {
    private Paint fillPaint, bitmapPaint;
    private BitmapShader shader;
    private Bitmap tileBitmap;
    private Point screenSize = new Point();
    /**
     * scale maps bitmap pixels to screen pixels; offsetX and offsetY are in bitmap pixels;
     * bitmapScale is the shrink factor used when the bitmap was made.
     */
    private float scale, offsetX = 0.0f, offsetY = 0.0f, bitmapScale;
    private TaskQueue.Task reloadListener = new TaskQueue.Task() {
        @Override
        public void execute() {
            // The blur runs on the same tileBitmap that draw reads, and run then calls
            // updateIndicator.
            CommonUtils.blurBitmap(WallpaperHelper.getActivity(), tileBitmap, 12, false, false, true);
        }

        @Override
        public void run() {
            WallpaperHelper.getActivity().updateIndicator();
        }
    };

    private Matrix shaderMatrix = new Matrix();
    private RectF drawRect = new RectF();
    private Rect bounds = new Rect();

    @Override
    void onStart() {
        // Without a bitmap, the previous scale and offsets are left as they are.
        if (tileBitmap != null) {
            CommonUtils.getScreenSize(WallpaperHelper.getActivity(), screenSize);
            float width = tileBitmap.getWidth();
            float height = tileBitmap.getHeight();
            // the scale only grows: it keeps its previous value unless a side is too small
            if (width < screenSize.x) {
                scale = screenSize.x / width;
            }
            if (height < screenSize.y) {
                scale = Math.max(scale, screenSize.y / height);
            }
            // The scale is never below 1/bitmapScale. Example: a 1080x1920 screen with a 1080x1920
            // wallpaper gives a 168x300 bitmap; 1080/168≈6.43 beats 1920/300=6.4 and
            // 1/0.15625=6.4, so scale≈6.43.
            scale = Math.max(scale, 1 / bitmapScale);
            // Each offset is the bitmap space left beyond the visible window, times the
            // WallpaperHelper offset; in the example that is 168-168=0 horizontally and
            // 300-298.7≈1.3 times getOffsetY vertically.
            offsetX = (width - screenSize.x / scale) * WallpaperHelper.getOffsetX();
            offsetY = (height - screenSize.y / scale) * WallpaperHelper.getOffsetY();
        }
    }

    @Override
    void onStop() {
        shader = null;
        bitmapPaint = null;
        fillPaint = null;
        tileBitmap = null;
        // Reset before the rebuild so onStart's only-growing scale starts from 1 again.
        scale = 1.0f;
        if (AppSettings.getInt(WallpaperHelper.getActivity(), "wallpaper", 0) == 2) {
            Drawable d = WallpaperHelper.loadWallpaperDrawable();
            if (WallpaperHelper.hasVisiblePixels(d)) {
                // Any exception or OutOfMemoryError is swallowed. If it comes from createBitmap,
                // tileBitmap stays null and draw falls back to the gray fill.
                try {
                    // Caps the bitmap at 300 px high and at 40% of the wallpaper: a 1920-high
                    // wallpaper gives 0.15625 (300 px), and a 600-high one gives 0.4 (240 px).
                    bitmapScale = Math.min(0.4f, 300f / d.getIntrinsicHeight());
                    tileBitmap = Bitmap.createBitmap(
                            (int) (d.getIntrinsicWidth() * bitmapScale),
                            (int) (d.getIntrinsicHeight() * bitmapScale),
                            Bitmap.Config.ARGB_8888
                    );
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(tileBitmap);
                    // Scaling the canvas lets the drawable be drawn at its full intrinsic bounds
                    // yet fill the small bitmap.
                    canvas.scale(bitmapScale, bitmapScale);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    d.draw(canvas);
                    AppSettings2.getInstance(WallpaperHelper.getActivity()).getTaskQueue().
                            add(reloadListener);
                    onStart();
                } catch (Exception | OutOfMemoryError ex) {
                    // ignored
                }
            }
        }
    }

    @Override
    boolean isActive() {
        return true;
    }

    @Override
    boolean isReady() {
        return false;
    }

    @Override
    void draw(Canvas canvas, View vw) {
        if (tileBitmap != null) {
            CommonUtils.fillViewScreenRect(vw, bounds);
            // The shader and paint are built once per bitmap; onStop nulls them, so the next draw
            // rebuilds them from the new bitmap.
            if (shader == null) {
                // CLAMP repeats edge pixels where a view reaches past the bitmap.
                shader = new BitmapShader(tileBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                bitmapPaint = new Paint();
                bitmapPaint.setShader(shader);
                bitmapPaint.setAntiAlias(true);
                bitmapPaint.setFilterBitmap(true);
                bitmapPaint.setDither(true);
            }
            // A bitmap point b lands at (b-offset)*scale-bounds.left. Example: a view at screen
            // left 100 with scale 6.43 and offset 0 starts at bitmap x≈15.6.
            shaderMatrix.reset();
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.preTranslate(-offsetX, -offsetY);
            shaderMatrix.postTranslate(-bounds.left, -bounds.top);
            shader.setLocalMatrix(shaderMatrix);
            drawRect.set(0, 0, vw.getWidth(), vw.getHeight());
            if (BaseTile.roundEnabled)
                canvas.drawRoundRect(drawRect, BaseTile.cornerRadius, BaseTile.cornerRadius, bitmapPaint);
            else
                canvas.drawRect(drawRect, bitmapPaint);
        } else {
            // Fallback used when the setting is not 2, the wallpaper had no visible pixels, or the
            // bitmap could not be created.
            if (fillPaint == null) {
                fillPaint = new Paint();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setAntiAlias(false);
                fillPaint.setColor(0x50888888);
            }
            drawRect.set(0, 0, vw.getWidth(), vw.getHeight());
            if (BaseTile.roundEnabled)
                canvas.drawRoundRect(drawRect, BaseTile.cornerRadius, BaseTile.cornerRadius, fillPaint);
            else
                canvas.drawRect(drawRect, fillPaint);
        }
    }
}
