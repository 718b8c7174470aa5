/*
 * Draws a rounded rectangle filled with one color and reports the same rounded shape as the view
 * outline. Bounds changes are copied into float and integer rectangles that draw and getOutline
 * then read, so nothing is drawn until bounds have been set. Drawable alpha scales the color's own
 * alpha rather than replacing it.
 */
package app.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class RoundRectDrawable extends Drawable {
    private int alpha = 255;
    private final Rect bounds;
    private final RectF boundsF;
    /**
     * Full ARGB color; its alpha channel is combined with alpha at draw time.
     */
    private int color;
    private float cornerRadius;
    private final Paint paint;

    public RoundRectDrawable(int color, float cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.paint = new Paint(5);
        this.color = color;
        this.paint.setColor(this.color);
        this.boundsF = new RectF();
        this.bounds = new Rect();
    }

    private void updateBounds(Rect rect) {
        // A null rectangle falls back to the drawable's current bounds.
        if (rect == null) {
            rect = getBounds();
        }
        this.boundsF.set((float) rect.left, (float) rect.top, (float) rect.right, (float) rect.bottom);
        this.bounds.set(rect);
    }

    public void draw(Canvas canvas) {
        // Alphas combine: a color alpha of 128 with setAlpha(128) paints at 128*128/255 = 64.
        this.paint.setAlpha((Color.alpha(this.color) * this.alpha) / 255);
        canvas.drawRoundRect(this.boundsF, this.cornerRadius, this.cornerRadius, this.paint);
    }

    public int getAlpha() {
        return this.alpha;
    }

    public int getOpacity() {
        // Always reported as translucent, since the corners and the alpha leave pixels partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void getOutline(Outline outline) {
        // Outline shapes are set only on API 21 and above; below that the outline is left as
        // passed in.
        if (Build.VERSION.SDK_INT >= 21) {
            outline.setRoundRect(this.bounds, this.cornerRadius);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }
}
