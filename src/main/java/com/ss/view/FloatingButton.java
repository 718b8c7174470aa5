package com.ss.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * This class implements floating circular button.
 */
public class FloatingButton extends ImageView implements View.OnFocusChangeListener {

    private int buttonColor = Color.GRAY;   //!< Base button color

    /**
     * Constructor inflating a view from resources.
     * @param context The Activity context the view is hosted in.
     * @param attrs The XML attribute set for the view.
     */
    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    /**
     * Applies custom XML attributes.
     * @param attrs The attribute set to be processed.
     */
    private void applyAttributes(AttributeSet attrs) {
        //background
        Drawable background = getContext().getResources().getDrawable(DrawableRes.checkIndicator).mutate();
        // The background was mutated so that the color filter tints only this button's drawable
        // and not other users of the same resource.
        int buildVersion = android.os.Build.VERSION.SDK_INT;

        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if(buildVersion < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(background);
        } else {
            setBackground(background);
        }

        //color
        if(attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Only the first attribute named "color" is used, and its namespace is ignored.
                if (attrs.getAttributeName(i).equals("color")) {
                    String colorText = attrs.getAttributeValue(i);

                    // Resource references arrive as "@" followed by the decimal resource id;
                    // anything else must be a literal that Color.parseColor accepts.
                    if(colorText.startsWith("@")) {
                        buttonColor = getContext().getResources().getColor(Integer.parseInt(colorText.substring(1)));
                    } else {
                        buttonColor = Color.parseColor(colorText);
                    }

                    break;
                }
            }
        }
        // This also runs when no color attribute is given, applying the gray default.
        setButtonColor(buttonColor);

        setOnFocusChangeListener(this);
    }

    /**
     * Applies color filter to the background.
     */
    private void applyColorFilter() {
        // MULTIPLY tints the background drawable by the button color.
        getBackground().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The filter is reapplied on attach so the tint holds once the view is in a window.
        applyColorFilter();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ScaleAnimation animation;

        // The button grows only when it gains focus itself; fill-after keeps it at 1.1x while
        // focused.
        if(v == this && hasFocus) {
            // Pivots use the current size, so the center is computed when focus changes.
            animation = new ScaleAnimation(1, 1.1f, 1, 1.1f, ScaleAnimation.ABSOLUTE, getWidth() / 2.0f, ScaleAnimation.ABSOLUTE, getHeight() / 2.0f);
            animation.setFillAfter(true);
        } else {
            // Without fill-after, the shrink ends at normal size.
            animation = new ScaleAnimation(1.1f, 1, 1.1f, 1, ScaleAnimation.ABSOLUTE, getWidth() / 2.0f, ScaleAnimation.ABSOLUTE, getHeight() / 2.0f);
        }
        animation.setDuration(150);

        startAnimation(animation);
    }

    /**
     * Sets the base button color.
     * @param color The color to be set.
     */
    public void setButtonColor(int color) {
        buttonColor = color;
        applyColorFilter();
    }
}
