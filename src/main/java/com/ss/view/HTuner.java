/*
 * Draws a horizontal scale of step markers with a needle at the current position, and lets the
 * user change that position by dragging or with the left and right D-pad keys. Range, step,
 * position, sizes and colors come from NeedleGaugeView; onDraw reads them, and both input paths
 * change the value through snapToStep and setPosition. A touch is claimed only near the bottom of
 * the view, and a drag begins once horizontal movement passes the touch slop, or at once when the
 * view is not clickable or isInActivity() is false. Markers near the needle are lengthened along a
 * sine curve so the scale bulges around the current value.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Locale;

/**
 * This UI element displays the horizontal tunable gauge.
 */
public class HTuner extends NeedleGaugeView {

    private int downX;      //!< Touch event coordinate

    private float touchSlop;    //!< Scaled device separation distance

    private boolean dragging;       //!< Dragging flag

    /**
     * Constructor inflating a view from resources.
     * @param context The Activity context the view is hosted in.
     * @param attrs The XML attribute set for the view.
     */
    public HTuner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float delta = maxValue - minValue;

        // Markers within a fifth of the content width of the needle get the bulge.
        float closeInterval = width / 5.0f;
        float offset = dpToPx(10);
        // Half-length of an even-index marker; odd ones are half that, and the bulge multiplies it
        // by up to 4.
        float height = markerSize / 8.0f;

        float y = getHeight() - markerSize / 2;
        // Position is clamped to the range so the needle stays on the scale even when position
        // lies outside it.
        float value = position < minValue ? minValue : (position > maxValue ? maxValue : position);
        float valueX = getPaddingLeft() + width * (value - minValue) / delta;

        paint.setColor(getPrimeColor());
        paint.setTextSize(markerOffset / 2.0f);
        paint.setTextAlign(Paint.Align.CENTER);

        for(float i = minValue; i <= maxValue; i+= step) {
            float x = getPaddingLeft() + (i - minValue) / delta * width;
            float shortening = 0;
            int stepIndex = (int) (i / step);

            // Markers whose truncated i/step is odd are shortened; e.g. min 0 and step 0.5 give
            // long at 0, short at 0.5, long at 1.
            if(stepIndex % 2 != 0) {
                shortening = height / 2.0f;
            }

            //markers near the current value are stretched along a sine wave
            float waveMultiplier = 1;
            double sin;

            if(x > valueX - closeInterval && x <= valueX) {
                // The sine argument runs from -π/2 at the far edge of the interval to π/2 at the
                // needle, so (sin+1)*1.5+1 rises from 1 to 4; halfway, sin 0 gives 2.5.
                sin = Math.sin((valueX - x) * -Math.PI / closeInterval + Math.PI / 2);
                waveMultiplier = ((float) sin + 1) * 3.0f / 2.0f + 1;
            } else if(x > valueX && x < valueX + closeInterval) {
                // Here the argument runs from π/2 at the needle to 3π/2 at the far edge, so the
                // multiplier falls from 4 back to 1.
                sin = Math.sin((x - valueX) * Math.PI / closeInterval + Math.PI / 2);
                waveMultiplier = ((float) sin + 1) * 3.0f / 2.0f + 1;
            }

            float offsetVert = waveMultiplier * (height - shortening);
            float upperY = y - offsetVert;
            float lowerY = y + offsetVert;

            canvas.drawLine(x, upperY, x, lowerY, paint);

            // End labels are drawn only when the value is not at that end; label and unitLabel are
            // filled from min and max when null and then kept for later draws.
            if(i == minValue && minValue != value) {
                if(label == null) {
                    label = Integer.toString((int) minValue);
                }
                canvas.drawText(label,x, upperY - offset, paint);
            }

            if(i == maxValue && maxValue != value) {
                if(unitLabel == null) {
                    unitLabel = Integer.toString((int) maxValue);
                }
                canvas.drawText(unitLabel,x, upperY - offset,paint);
            }
        }

        paint.setColor(getNeedleColor());
        // The needle reaches 4 half-lengths each way, matching the peak of the bulge.
        canvas.drawLine(valueX, y - 4 * height, valueX, y + 4 * height, paint);

        paint.setColor(getPrimeColor());
        paint.setTextSize(markerOffset);

        String sValue;
        // Whole values print without decimals, others with two in the default locale, e.g. 2.5
        // prints as 2.50.
        if((int) value == value) {
            sValue = Integer.toString((int) value);
        } else {
            sValue = String.format(Locale.getDefault(),"%.2f", value);
        }
        canvas.drawText(sValue, valueX, y - 2 * height - offset, paint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(isFocused()) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(position > minValue) {
                        float point = snapToStep(position);
                        // Goes to the snapped point if it is below the position, otherwise one
                        // step below it, so each press moves down onto a step.
                        setPosition(point < position ? point : point - step);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(position < maxValue) {
                        float point = snapToStep(position);
                        // Mirror of the left key: the snapped point if above the position,
                        // otherwise one step above it.
                        setPosition(point > position ? point : point + step);
                        return true;
                    }
                    break;
            }
        }

        // Unfocused views and other keys fall through to the base handling.
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

                // Starting as dragging skips the slop, so any movement changes the value at once.
                dragging = !isInActivity() || ! isClickable();

                downX = (int) event.getX();
                int downY = (int) event.getY();

                // Only presses within 2*markerSize of the bottom are claimed; returning false
                // elsewhere keeps the rest of that gesture from this view.
                return downY >= getHeight() - markerSize * 2;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if(!dragging) {
                    // ACTION_UP also passes here, so a release past the slop with no earlier
                    // qualifying MOVE still sets the value.
                    dragging = Math.abs(event.getX() - downX) > touchSlop;
                }
                if (dragging) {
                    int width = getWidth() - getPaddingLeft() - getPaddingRight();
                    float r = maxValue - minValue;
                    // Linear map from content X to value; e.g. padding 0, width 200, range 0..100
                    // and X 50 give 25 before snapping, with no clamping here.
                    float value = minValue + (event.getX() - getPaddingLeft()) / width * r;
                    value = snapToStep(value);

                    if (value != position) {
                        setPosition(value);
                    }

                    // Clears the pressed state so a drag is not shown as a press.
                    setPressed(false);
                } else if(event.getAction() == MotionEvent.ACTION_UP && isClickable()) {
                    performClick();
                }
                break;
        }

        // The base handler also receives every MOVE and UP event.
        return super.onTouchEvent(event);
    }
}
