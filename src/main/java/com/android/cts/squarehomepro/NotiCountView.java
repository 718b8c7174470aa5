package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ss.view.AnimateTextView;

/**
 * The notification count on a tile. The text "\u2588" is the marker the tiles set when the
 * notification's own icon should show instead of a number: the icon given to setNotiIcon is then
 * drawn in the text colour, as large as the text.
 */
public class NotiCountView extends AnimateTextView {
    private static final String ICON_MARKER = "\u2588";
    private Drawable notiIcon;

    public NotiCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotiIcon(Drawable icon) {
        notiIcon = icon == null ? null : icon.mutate();
        invalidate();
    }

    public void setTextAnimated(CharSequence text, long duration) {
        animateText(text, duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (notiIcon == null || !TextUtils.equals(getText(), ICON_MARKER)) {
            super.onDraw(canvas);
            return;
        }
        int size = Math.round(getTextSize());
        int cx = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
        int cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
        notiIcon.setBounds(cx - size / 2, cy - size / 2, cx - size / 2 + size, cy - size / 2 + size);
        notiIcon.setColorFilter(getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
        notiIcon.draw(canvas);
    }
}
