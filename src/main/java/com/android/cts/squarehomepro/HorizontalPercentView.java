/*
 * Draws a thin full-width line through the vertical center in the set color, then a thick line on
 * the same axis from the left edge to value percent of the width. The thick line is as thick as
 * the height minus the vertical padding.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalPercentView extends View {
    private int color = Color.WHITE;
    /**
     * Treated as a percentage of the width; the default draws a quarter-width bar.
     */
    private int value = 25;
    private Paint paint = new Paint();

    public HorizontalPercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(1);
        paint.setColor(color);
        float y = getHeight() >> 1;
        canvas.drawLine(0, y, getWidth(), y, paint);

        int width = getHeight() - getPaddingTop() - getPaddingBottom();
        paint.setStrokeWidth(width);
        // The width is multiplied before dividing, so a 200 px view at 25 gives 5000 / 100 = 50
        // px; value is not clamped to 0–100.
        canvas.drawLine(0, y, getWidth() * value / 100, y, paint);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }
}
