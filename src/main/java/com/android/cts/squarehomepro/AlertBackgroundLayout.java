/*
 * Wraps a content view in a padded frame whose first child is an image view carrying the alert
 * background, so the content always sits at child index 1. applyStyle picks the background
 * drawable and an alert color, then wraps both in a PulseLayerDrawable and installs it on the
 * image view, stopping the pulse of the previous one first. The opaque flag it sets decides in
 * dispatchDraw whether the press highlight is painted under the children. BaseTile's static
 * roundEnabled and cornerRadius choose between rounded and square color layers.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.display.DisplayUtils;
import app.display.RoundRectDrawable;

@SuppressLint("ViewConstructor")
public class AlertBackgroundLayout extends FrameLayout {
    private boolean opaque = false;
    private ImageView backgroundView;

    AlertBackgroundLayout(Context context, View view) {
        super(context);
        // The tile spacing is used as padding on all four sides, and dispatchDraw passes the left
        // padding on as the inset for the highlight and background effects.
        int c = (int) BaseTile.getTileSpacing(getContext());
        setPadding(c, c, c, c);
        ImageView imageView = new ImageView(context);
        this.backgroundView = imageView;
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(this.backgroundView);
        addView(view);
    }

    /**
     * Builds the alert layer as a plain color, rounded when tiles are rounded, and pairs it with
     * the given background inside a PulseLayerDrawable.
     */
    static Drawable createAlertDrawable(Drawable drawable, int i) {
        Drawable colorDrawable;
        if (BaseTile.roundEnabled) {
            colorDrawable = new RoundRectDrawable(i, BaseTile.cornerRadius);
        } else {
            colorDrawable = new ColorDrawable(i);
        }
        return new PulseLayerDrawable(drawable, colorDrawable);
    }

    /**
     * A color counts as tintable only if it is non-zero, has inverse luminance above 0.2, differs
     * from the primary color and is not a gray; for example 0xFF808080 fails because its red,
     * green and blue are equal.
     */
    static boolean isTintable(Context context, int i) {
        float luminance = DisplayUtils.getInverseLuminance(i);
        return i != 0 && luminance > 0.2f && i != UiUtils.getPrimaryColor(context)
                && (Color.red(i) != Color.green(i) || Color.green(i) != Color.blue(i));
    }

    @Override // android.view.ViewGroup
    protected void dispatchDraw(Canvas canvas) {
        if (BaseTile.shadowEnabled) {
            ViewEffects.drawShadow(canvas, this.backgroundView);
        }
        // The highlight is drawn only behind backgrounds that are not opaque and only when no
        // subclass supplies its own background.
        if (!opaque && !hasCustomBackground()) {
            ViewEffects.drawPressHighlight(canvas, this.backgroundView, getPaddingLeft());
        }
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw, so this effect lies over the children rather than under
        // them.
        ViewEffects.drawBackground(canvas, this, getPaddingLeft());
    }

    protected boolean hasCustomBackground() {
        return false;
    }

    View getContentView() {
        // Index 1 is the content view, because the constructor added the background image view
        // first.
        return getChildAt(1);
    }

    PulseLayerDrawable getNotiAlertDrawable() {
        // Returns null until applyStyle has installed a PulseLayerDrawable, or if something else
        // replaced the background.
        Drawable background = this.backgroundView.getBackground();
        if (background instanceof PulseLayerDrawable) {
            return (PulseLayerDrawable) background;
        }
        return null;
    }

    public void applyStyle(boolean z, int i, int i2) {
        Drawable backgroundDrawable;
        int i3;
        Context context = getContext();
        if (!isTintable(context, i2)) {
            backgroundDrawable = BaseTile.getBackgroundDrawable(context, z, i);
            this.opaque = BaseTile.isOpaqueBackground(context, z, i);
            // When i2 is not tintable, the alert color is the text color made fully opaque and
            // then masked to alpha 0x50; white text 0xFFFFFFFF gives 0x50FFFFFF.
            i3 = !isTintable(context, i2) ? (BaseTile.getTextColor(context, i) | 0xff000000) & 0x50ffffff : i2;
        } else if (AppSettings.getBoolean(context, "forceAppColor", false)) {
            if (BaseTile.roundEnabled) {
                backgroundDrawable = new RoundRectDrawable(i2, BaseTile.cornerRadius);
            } else {
                backgroundDrawable = new ColorDrawable(i2);
            }
            // Only a fully opaque app color (alpha 255) marks the background opaque and so turns
            // off the press highlight.
            this.opaque = Color.alpha(i2) == 255;
            i3 = (BaseTile.getTextColor(context, i) | 0xff000000) & 0x50ffffff;
        } else {
            backgroundDrawable = BaseTile.getBackgroundDrawable(context, z, i);
            this.opaque = BaseTile.isOpaqueBackground(context, z, i);
            // In this branch i2 is tintable, so it is used directly as the alert color over the
            // normal tile background.
            i3 = !isTintable(context, i2) ? (BaseTile.getTextColor(context, i) | 0xff000000) & 0x50ffffff : i2;
        }
        PulseLayerDrawable notiAlertDrawable = getNotiAlertDrawable();
        // The old drawable's pulse is stopped before it is replaced.
        if (notiAlertDrawable != null) {
            notiAlertDrawable.stopPulse();
        }
        CommonUtils.setViewBackground(this.backgroundView, createAlertDrawable(backgroundDrawable, i3));
    }
}
