/*
 * Draws an analog clock face with twelve dots and hour, minute and optional second hands, all
 * sized to the view's padded area. start() turns on self-scheduling: while running, each onDraw
 * posts the next redraw at the next whole second, or at the next whole minute when seconds are
 * hidden. stop() only clears the flag, so the chain ends after the pending redraw. The setters
 * change the shared Paint or Calendar and redraw.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

public class AnalogClock extends View {
    private boolean hideSeconds;
    private Calendar calendar;
    /**
     * Set by start and cleared by stop; onDraw schedules the next frame only while it is true.
     */
    private boolean running = false;
    private Paint paint;

    public AnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock();
    }

    private void initClock() {
        calendar = Calendar.getInstance();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    public void start() {
        running = true;
        invalidate();
    }

    public void stop() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the padded width and height. The radius is the smaller of the two so the face fits,
        // e.g. a 200x100 padded area gives radius 50, centered, and unitSize 50/18 ≈ 2.8 px.
        float width = ((float)(getWidth() - getPaddingLeft() - getPaddingRight())) / 2f;
        float height = ((float)(getHeight() - getPaddingTop() - getPaddingBottom())) / 2f;
        float radius = Math.min(width, height);
        float cx = width + getPaddingLeft();
        float cy = height + getPaddingTop();
        float unitSize = radius / 18f;
        paint.setStrokeWidth(unitSize);

        calendar.setTimeInMillis(System.currentTimeMillis());
        float seconds = calendar.get(Calendar.SECOND);
        float minutes = calendar.get(Calendar.MINUTE);
        // Calendar.HOUR runs 0–11, so hours/12 covers one turn, and adding minutes/60 moves the
        // hour hand smoothly. For example, 3:30 gives 3.5, which is 105°, drawn at 15° after the
        // −90° shift.
        float hours = calendar.get(Calendar.HOUR);
        hours += minutes / 60f;

        paint.setStyle(Paint.Style.FILL);
        // One dot every five minutes. The dots at 0, 15, 30 and 45 are full size and the rest half
        // size. The −90° shift moves zero from the canvas's 3 o'clock to 12, and angles grow
        // clockwise because y points down.
        for(float i = 0; i < 60f; i += 5f) {
            int iv = (int)i;
            float size = (iv % 15 == 0) ? unitSize : unitSize * 0.5f;
            float rad = i / 60f * 360 - 90f;
            float x = (float)(cx + radius * Math.cos(Math.toRadians(rad)));
            float y = (float)(cy + radius * Math.sin(Math.toRadians(rad)));
            canvas.drawCircle(x, y, size, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitSize * 1.2f);
        float rad1h = hours / 12f * 360 - 90f;
        double cos1h = Math.cos(Math.toRadians(rad1h));
        double sin1h = Math.sin(Math.toRadians(rad1h));
        // Each hand starts a little behind the center (10%, 15% or 20% of the radius) and reaches
        // 70%, 90% or 100% of it.
        float x1h = (float)(cx - radius * 0.1f * cos1h);
        float y1h = (float)(cy - radius * 0.1f * sin1h);
        float x2h = (float)(cx + radius * 0.7f * cos1h);
        float y2h = (float)(cy + radius * 0.7f * sin1h);
        canvas.drawLine(x1h, y1h, x2h, y2h, paint);

        paint.setStrokeWidth(unitSize);
        float rad1m = minutes / 60f * 360 - 90f;
        double cos1m = Math.cos(Math.toRadians(rad1m));
        double sin1m = Math.sin(Math.toRadians(rad1m));
        float x1m = (float)(cx - radius * 0.15f * cos1m);
        float y1m = (float)(cy - radius * 0.15f * sin1m);
        float x2m = (float)(cx + radius * 0.9f * cos1m);
        float y2m = (float)(cy + radius * 0.9f * sin1m);
        canvas.drawLine(x1m, y1m, x2m, y2m, paint);

        if(hideSeconds) {
            if(running) {
                long now = System.currentTimeMillis();
                // Waits until the next minute boundary, e.g. 45 s into the minute gives 60000 −
                // 45000 = 15000 ms.
                postInvalidateDelayed(60000 - now % 60000);
            }
        } else {
            paint.setStrokeWidth(unitSize * 0.5f);
            float rad1s = seconds / 60f * 360 - 90f;
            double cos1s = Math.cos(Math.toRadians(rad1s));
            double sin1s = Math.sin(Math.toRadians(rad1s));
            float x1s = (float)(cx - radius * 0.2f * cos1s);
            float y1s = (float)(cy - radius * 0.2f * sin1s);
            float x2s = (float)(cx + radius * 1f * cos1s);
            float y2s = (float)(cy + radius * 1f * sin1s);
            canvas.drawLine(x1s, y1s, x2s, y2s, paint);

            if(running) {
                long now = System.currentTimeMillis();
                // Aligns to the next whole second, e.g. 250 ms past gives a 750 ms delay.
                postInvalidateDelayed(1000 - now % 1000);
            }
        }

    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setHideSeconds(boolean hidesec) {
        hideSeconds = hidesec;
        invalidate();
    }

    public void setTimeZone(TimeZone tz) {
        calendar.setTimeZone(tz);
        invalidate();
    }
}
