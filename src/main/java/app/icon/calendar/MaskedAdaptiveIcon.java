package app.icon.calendar;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Adaptive icon drawable that masks its layers with a custom {@link IconShape}.
 * <p>
 * Without a shape or before the bounds are known, it draws like a plain adaptive icon.
 */
@TargetApi(Build.VERSION_CODES.O)
public class MaskedAdaptiveIcon extends AdaptiveIconDrawable {
    private IconShape shape;

    private Paint paint;
    private Bitmap buffer;
    private BitmapShader shader;
    private Canvas canvas;

    /**
     * Create a new masked adaptive icon.
     *
     * @param background the background drawable
     * @param foreground the foreground drawable
     */
    public MaskedAdaptiveIcon(Drawable background, Drawable foreground) {
        super(background, foreground);

        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public MaskedAdaptiveIcon(Drawable background, Drawable foreground, IconShape shape) {
        this(background, foreground);
        setShape(shape);
    }

    public void setShape(IconShape shape) {
        this.shape = shape;
        // The buffer is reallocated for the current bounds; with empty bounds, drawing is plain
        // until the next bounds change allocates one.
        buffer = null;
        shader = null;
        onBoundsChange(getBounds());
    }

    @Override
    public void draw(Canvas canvas) {
        // Until non-empty bounds have set up a buffer, or while no shape is set, draws as a plain
        // adaptive icon.
        if (buffer == null || shape == null) {
            super.draw(canvas);
            return;
        }

        if (shader == null) {
            // The shader is tied to the current buffer and is rebuilt whenever the buffer is
            // replaced.
            shader = new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        Rect bounds = getBounds();

        if (this.canvas == null) {
            this.canvas = new Canvas();
        }
        // Clears the previous frame, since the buffer is reused across draws.
        buffer.eraseColor(0);
        this.canvas.setBitmap(buffer);

        Drawable background = getBackground();
        if (background != null) {
            background.draw(this.canvas);
        }
        Drawable foreground = getForeground();
        if (foreground != null) {
            foreground.draw(this.canvas);
        }

        canvas.save();
        // The path is built in buffer coordinates from 0,0, so it is shifted to the drawable's
        // bounds.
        canvas.translate(bounds.left, bounds.top);
        Path path = shape.getPath(buffer.getWidth(), buffer.getHeight());
        // Filling the shape with the buffer shader shows the layers only inside the shape.
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Empty bounds keep the existing buffer.
        if (bounds.isEmpty())
            return;

        if (buffer == null
                || buffer.getWidth() != bounds.width()
                || buffer.getHeight() != bounds.height()
                ) {
            buffer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            // the shader has to be rebuilt for the new buffer
            shader = null;
        }
    }

}
