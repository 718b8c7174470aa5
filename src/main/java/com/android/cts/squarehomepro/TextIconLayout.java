/*
 * Builds a frame holding a bottom-right text label and a bottom-right image, showing a built-in
 * icon for the texts _f, _m, _n and _r and plain text otherwise. applyColor picks a color from the
 * tile background effect setting and whether an image is present, then tints both children.
 * dispatchDraw outlines the frame in that color, with a faint fill when the effect is "0", before
 * drawing the children.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class TextIconLayout extends FrameLayout {
    private Paint paint;
    private String fillMode;
    /**
     * Stays 0 until applyColor runs, so the outline drawn before then is fully transparent.
     */
    private int color;

    @SuppressLint("RtlHardcoded")
    public TextIconLayout(Context context, int textSize) {
        super(context);
        paint = new Paint();
        fillMode = AppSettings.getTileBgEffect(context);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        TextView textView = new TextView(context);
        // Added first so it is child 0; applyColor, setText and setTextSize find it by that index.
        addView(textView, lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int pad = (int) CommonUtils.dpToPx(context, 5);
        textView.setPadding(pad, 0, pad, 0);

        ImageView imageView = new ImageView(context);
        imageView.setPadding(pad, 0, pad, 0);
        // Sized as text size plus padding; for example, 40 px text with 5 dp at density 2 gives a
        // 50 by 50 px box.
        lp = new LayoutParams(textSize + pad, textSize + pad);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(imageView, lp);
    }

    public static Drawable iconFor(Context context, String text) {
        int iconRes = 0;
        switch (text) {
            case "_f": iconRes = R.drawable.ic_folder; break;
            case "_m": iconRes = R.drawable.ic_notification; break;
            case "_n": iconRes = R.drawable.ic_download; break;
            case "_r": iconRes = R.drawable.ic_favorite; break;
        }

        if (iconRes != 0) {
            return androidx.core.content.ContextCompat.getDrawable(context, iconRes);
        }
        return null;
    }

    public void applyColor(boolean hasImage, int baseColor) {
        // With the effect "0" or no image the base color is kept; otherwise 0 is passed to
        // BaseTile.getTextColor instead.
        if (fillMode.equals("0") || !hasImage) {
            color = baseColor;
        } else {
            color = 0;
        }
        color = BaseTile.getTextColor(getContext(), color);

        ((TextView) getChildAt(0)).setTextColor(color);
        ((ImageView) getChildAt(1)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Inset one pixel past the top padding on every side; for example, top padding 4 draws
        // from 5 to width minus 5.
        float padding = getPaddingTop() + 1;
        // Semi-transparent background fill
        if (fillMode.equals("0")) {
            paint.setColor(0x10000000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(padding, padding, getWidth() - padding,
                    getHeight() - padding, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a one-pixel hairline whatever the canvas scale.
        paint.setStrokeWidth(0);
        canvas.drawRect(padding, padding, getWidth() - padding,
                getHeight() - padding, paint);
        super.dispatchDraw(canvas);
    }

    public void setText(String text) {
        Drawable d = iconFor(getContext(), text);
        if (d != null) {
            ((ImageView) getChildAt(1)).setImageDrawable(d);
            (((TextView) getChildAt(0))).setText(null);
        } else {
            ((ImageView) getChildAt(1)).setImageDrawable(null);
            ((TextView) getChildAt(0)).setText(text);
        }
    }

    public void setTextSize(int textSize) {
        ((TextView) getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
