/*
 * FrameLayout that, while BaseTile.roundEnabled is on, draws its children and then stamps
 * BaseTile's four clear-circle corner bitmaps over the corners with the clear paint. For that
 * drawing it keeps a hardware layer.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

public class CornerDecorFrame extends FrameLayout {
    public CornerDecorFrame(Context context) {
        super(context);
        refreshLayer();
    }

    public void refreshLayer() {
        setLayerType(BaseTile.roundEnabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Clear the four corners so the frame looks rounded
        if (BaseTile.roundEnabled) {
            // The right and bottom corners are offset from the edges by radius. For example, a
            // width of 200 with a radius of 16 puts the right-hand corners at x 184.
            int radius = (int) BaseTile.cornerRadius;
            canvas.drawBitmap(BaseTile.getClearCircle(0), 0, 0, BaseTile.getPaintClear());
            canvas.drawBitmap(BaseTile.getClearCircle(1), getWidth() - radius, 0, BaseTile.getPaintClear());
            canvas.drawBitmap(BaseTile.getClearCircle(2), getWidth() - radius, getHeight() - radius, BaseTile.getPaintClear());
            canvas.drawBitmap(BaseTile.getClearCircle(3), 0, getHeight() - radius, BaseTile.getPaintClear());
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // While rounding is on, any requested layer type is replaced by hardware, so the corner
        // erasing always draws into its own layer.
        super.setLayerType(BaseTile.roundEnabled ? View.LAYER_TYPE_HARDWARE : layerType, paint);
    }
}
