package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This UI element displays the arcual progress indicator.
 */
public class ArcProgressView extends View {

    private int progressColor = Color.WHITE;        //!< Progress color

    private int trackColor = Color.LTGRAY;          //!< Track color

    private int progress = 25;

    private Paint paint = new Paint();              //!< Drawing paint

    private RectF arcBounds = new RectF();     //!< Bounds of the arcs to be drawn

    /**
     * Constructor inflating a view from resources.
     * @param context The Activity context the view is hosted in.
     * @param attrs The XML attribute set for the view.
     */
    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets view colors.
     * @param progressColor Progress color to set.
     * @param trackColor Track color to set.
     */
    public void setColors(int progressColor, int trackColor) {
        this.progressColor = progressColor;
        this.trackColor = trackColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(trackColor);

        // The radius comes from the smaller padded side so the circle fits, e.g. 200x100 with no
        // padding gives 50.
        float rad = (Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom())) / 2f;
        // The padded content width is halved as an int before the left padding is added, giving
        // the center of the content box.
        float x = (getWidth() - getPaddingLeft() - getPaddingRight() >> 1) + getPaddingLeft();
        float y = (getHeight() - getPaddingTop() - getPaddingBottom() >> 1) + getPaddingTop();

        arcBounds.set(x - rad, y - rad, x + rad, y + rad);

        // Values above 100 draw a full circle, e.g. 25 gives 90 degrees.
        float angle = 360f * Math.min(100, progress) / 100f;

        // The track starts at the top and sweeps backwards over the remainder (-270 at 25%), so it
        // never overlaps the progress arc.
        canvas.drawArc(arcBounds, -90, angle - 360, false, paint);

        // The progress stroke is a tenth of the radius, much thicker than the 1px track.
        paint.setStrokeWidth(rad / 10);
        paint.setColor(progressColor);

        canvas.drawArc(arcBounds, -90, angle, false, paint);
    }

    /**
     * Sets progress value.
     * @param percent Progress value in percents to set.
     */
    public void setValue(int percent) {
        progress = percent;
        invalidate();
    }
}
