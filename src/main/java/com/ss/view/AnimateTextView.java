package com.ss.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * This TextView subclass animates changed text values.
 */
public class AnimateTextView extends TextView {

    private Animation animation;    //!< Change animation

    private CharSequence pendingText = null;    //!< Text that should be shown at next animation repeat

    /**
     * Constructor inflating a view from resources.
     * @param context The Activity context the view is hosted in.
     * @param attrs The XML attribute set for the view.
     */
    public AnimateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAnimation();
    }

    /**
     * Inits change animation taking into account view's gravity.
     */
    @SuppressLint("RtlHardcoded")
    private void initAnimation() {
        if((getGravity() & Gravity.LEFT) == Gravity.LEFT) {
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        } else if((getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,  1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        } else {
            // Centered text has no side to slide toward, so it collapses vertically around its
            // middle instead.
            animation = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        // One reverse repeat splits the animation in two: the first half hides the old text and
        // the second plays back to reveal the new one.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // The repeat callback is the midpoint, when the view is fully hidden, so the text
                // swap is not visible.
                setText(pendingText);
                if(TextUtils.isEmpty(pendingText)) {
                    // With no new text there is nothing to reveal, so the reverse half is skipped.
                    clearAnimation();
                }
                // Null means no swap is queued; animateText relies on this to know whether a
                // change is in flight.
                pendingText = null;
            }
        });
    }

    /**
     * Sets the text to be displayed with animation.
     * @param text The text to be set.
     * @param rate Text animation duration.
     */
    public void animateText(CharSequence text, long rate) {
        // The same text is already queued mid-animation, and restarting would replay the hide
        // half.
        if(TextUtils.equals(text, pendingText) && animation.hasStarted() && !animation.hasEnded()) {
            return;
        }

        // A queued value forces a new animation even when the displayed text already equals the
        // request, because the queued one would otherwise overwrite it at the repeat.
        if(pendingText != null || !TextUtils.equals(getText(), text)) {
            Animation textAnimation;

            // With nothing on screen there is nothing to hide, so the text is set at once and
            // grows from zero scale.
            if(TextUtils.isEmpty(getText())) {
                setText(text);
                if(TextUtils.isEmpty(text)) {
                    return;
                }
                textAnimation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                textAnimation.setDuration(rate);
            } else {
                pendingText = text;
                animation.setDuration(rate);
                textAnimation = animation;
            }

            startAnimation(textAnimation);
        }
    }

    /**
     * Sets the text to be displayed animating view's value with default speed.
     * @param text The text to be set.
     */
    public void setTextWithAnimation(CharSequence text) {
        animateText(text, 250);
    }
}
