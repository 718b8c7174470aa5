/*
 * Stand-in for the image cropper library com.theartofdev.edmodo.cropper (not served by the package
 * registry here): the view that shows the picked image with a crop frame the user moves (drag
 * inside) and resizes (drag an edge or a corner), and the CropResult the app reads back.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final int MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    /** The frame, in bitmap pixels. */
    private final RectF crop = new RectF();
    /** Where the bitmap is drawn on the view. */
    private final RectF shown = new RectF();
    /** View pixels per bitmap pixel. */
    private float scale = 1;
    private int dragMode;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
    }

    /** Shows the bitmap with the frame around all of it. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        layoutImage();
        invalidate();
    }

    /** The frame, in pixels of the bitmap given to setImageBitmap. */
    public RectF getCropRect() {
        return new RectF(crop);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // Leaves room around the image so the handles on its border can be reached.
        float pad = 16 * density;
        scale = Math.min((getWidth() - 2 * pad) / bitmap.getWidth(), (getHeight() - 2 * pad) / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        shown.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, shown, bitmapPaint);
        float l = shown.left + crop.left * scale, t = shown.top + crop.top * scale;
        float r = shown.left + crop.right * scale, b = shown.top + crop.bottom * scale;
        // Dims what lies outside the frame.
        canvas.drawRect(shown.left, shown.top, shown.right, t, dimPaint);
        canvas.drawRect(shown.left, b, shown.right, shown.bottom, dimPaint);
        canvas.drawRect(shown.left, t, l, b, dimPaint);
        canvas.drawRect(r, t, shown.right, b, dimPaint);
        canvas.drawRect(l, t, r, b, framePaint);
        float radius = 6 * density;
        canvas.drawCircle(l, t, radius, handlePaint);
        canvas.drawCircle(r, t, radius, handlePaint);
        canvas.drawCircle(r, b, radius, handlePaint);
        canvas.drawCircle(l, b, radius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(x, y);
                lastX = x;
                lastY = y;
                return dragMode != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0) return false;
                drag((x - lastX) / scale, (y - lastY) / scale);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                return true;
        }
        return false;
    }

    /** Which edges a touch at (x, y) grabs, MOVE inside the frame, or 0. */
    private int hitTest(float x, float y) {
        float slop = 24 * density;
        float l = shown.left + crop.left * scale, t = shown.top + crop.top * scale;
        float r = shown.left + crop.right * scale, b = shown.top + crop.bottom * scale;
        boolean inX = x > l - slop && x < r + slop, inY = y > t - slop && y < b + slop;
        int mode = 0;
        if (inY && Math.abs(x - l) < slop) mode |= LEFT;
        else if (inY && Math.abs(x - r) < slop) mode |= RIGHT;
        if (inX && Math.abs(y - t) < slop) mode |= TOP;
        else if (inX && Math.abs(y - b) < slop) mode |= BOTTOM;
        if (mode == 0 && x > l && x < r && y > t && y < b) mode = MOVE;
        return mode;
    }

    /** Moves the grabbed edges (or the whole frame) by dx, dy bitmap pixels, inside the bitmap. */
    private void drag(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float min = Math.min(48 * density / scale, Math.min(w, h));
        if (dragMode == MOVE) {
            crop.offset(clamp(dx, -crop.left, w - crop.right), clamp(dy, -crop.top, h - crop.bottom));
            return;
        }
        if ((dragMode & LEFT) != 0) crop.left = clamp(crop.left + dx, 0, crop.right - min);
        if ((dragMode & RIGHT) != 0) crop.right = clamp(crop.right + dx, crop.left + min, w);
        if ((dragMode & TOP) != 0) crop.top = clamp(crop.top + dy, 0, crop.bottom - min);
        if ((dragMode & BOTTOM) != 0) crop.bottom = clamp(crop.bottom + dy, crop.top + min, h);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** What the crop activity returned: the image it was given and the file it wrote. */
    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;

        CropResult(Uri originalUri, Uri uri) {
            this.originalUri = originalUri;
            this.uri = uri;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        /** The cropped image file, or null when the crop failed. */
        public Uri getUri() {
            return uri;
        }
    }
}
