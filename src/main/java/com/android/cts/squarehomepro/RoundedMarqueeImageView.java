/*
 * Marquee image view that draws BaseTile's four corner bitmaps over its corners after normal
 * drawing when BaseTile.roundEnabled is set, and keeps a hardware layer while it holds a drawable.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ss.view.MarqueeImageView;

public class RoundedMarqueeImageView extends MarqueeImageView {

    public RoundedMarqueeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (BaseTile.roundEnabled) {
            // Shifting by the scroll offset pins the corners to the visible area, and the reverse
            // translate restores the canvas. Right and bottom pieces sit cornerRadius in from the
            // edge: width 200 and radius 12 put x at 188.
            canvas.translate(getScrollX(), getScrollY());

            int margin = (int)BaseTile.cornerRadius;
            canvas.drawBitmap(BaseTile.getClearCircle(0), 0, 0, BaseTile.getPaintClear());
            canvas.drawBitmap(BaseTile.getClearCircle(1), getWidth() - margin, 0, BaseTile.getPaintClear());
            canvas.drawBitmap(BaseTile.getClearCircle(2), getWidth() - margin, getHeight() - margin, BaseTile.getPaintClear());
            canvas.drawBitmap(BaseTile.getClearCircle(3), 0, getHeight() - margin, BaseTile.getPaintClear());

            canvas.translate(-getScrollX(), -getScrollY());
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setLayerType(drawable != null ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // While a drawable is set, any requested layer type is replaced by hardware.
        super.setLayerType(getDrawable() != null ? LAYER_TYPE_HARDWARE : layerType, paint);
    }
}
