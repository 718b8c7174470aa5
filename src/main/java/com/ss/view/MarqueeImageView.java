/*
 * Shows an image center-cropped and, on request, pans it across the part the crop hides by
 * scrolling the view's content. The four bound helpers measure how far the scaled image overhangs
 * the view on each side, with scroll 0 meaning centered. startMarquee runs a linear animator over
 * 0..4 and turns each value into a scroll offset between those bounds, and stopMarquee cancels it
 * and returns to the origin. While an animator exists, setVisibility pauses or resumes it.
 */
package com.ss.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class MarqueeImageView extends ImageView {

    private ValueAnimator animator;

    public MarqueeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Compares aspect ratios by cross-multiplying, with no division, and returns half the
     * horizontal overhang when the image is relatively wider than the view. Example: a 100x100
     * view and a 200x100 drawable give 100*200 > 100*100, a scaled width of 200, and (200-100)/2 =
     * 50. Returns 0 without a drawable or when the overhang is vertical.
     */
    private int getMaxScrollX() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (getHeight() * drawableWidth > getWidth() * drawableHeight) {
                return (getHeight() * drawableWidth / drawableHeight - getWidth()) / 2;
            }
        }
        return 0;
    }

    /**
     * Vertical counterpart of getMaxScrollX; returns 0 when the image is not relatively taller
     * than the view.
     */
    private int getMaxScrollY() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (getHeight() * drawableWidth < getWidth() * drawableHeight) {
                return (getWidth() * drawableHeight / drawableWidth - getHeight()) / 2;
            }
        }
        return 0;
    }


    /**
     * Mirror of getMaxScrollX, so the scroll range is symmetric around the centered position 0.
     */
    private int getMinScrollX() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (getHeight() * drawableWidth > getWidth() * drawableHeight) {
                return -(getHeight() * drawableWidth / drawableHeight - getWidth()) / 2;
            }
        }
        return 0;
    }

    private int getMinScrollY() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (getHeight() * drawableWidth < getWidth() * drawableHeight) {
                return -(getWidth() * drawableHeight / drawableWidth - getHeight()) / 2;
            }
        }
        return 0;
    }


    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    // True when the cropped part of the image exceeds a third of the view in either direction.
    public boolean canScroll() {
        return (getMaxScrollX() - getMinScrollX() > getWidth() / 3) || (getMaxScrollY() - getMinScrollY() > getHeight() / 3);
    }


    /**
     * Any earlier animator is cancelled and the scroll reset first, so each call starts a fresh
     * cycle from the center; the animator is returned so callers can attach their own listeners.
     */
    public ValueAnimator startMarquee(long duration, long delay) {
        if (animator != null) {
            animator.cancel();
        }

        scrollTo(0, 0);

        animator = ValueAnimator.ofFloat(0, 4);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Ignores updates from an animator that has since been replaced or cleared by
                // stopMarquee.
                if (animation == animator) {
                    float value = ((Float) animation.getAnimatedValue());
                    // Maps one 0..4 sweep to a scroll factor: 0..1 moves 0 to -1, 1..3 moves -1 to
                    // +1, and 3..4 moves back to 0, with no jumps at the joins. Example: a value
                    // of 2 gives 0 (centered) and 3.5 gives 0.5.
                    float factor = 0;
                    if (value > 3) {
                        factor = 1 - (value - 3);
                    } else if (value > 1) {
                        factor = value - 2;
                    } else {
                        factor = -value;
                    }
                    applyProgress(factor);
                }
            }

            // The bounds are recomputed on every frame, so a new size or drawable takes effect
            // during the animation; when both axes overhang, only the horizontal one pans.
            private void applyProgress(float p) {
                if (getMinScrollX() != getMaxScrollX()) {
                    scrollTo(Math.round(getMaxScrollX() * p), 0);
                } else if (getMinScrollY() != getMaxScrollY()) {
                    scrollTo(0, Math.round(getMaxScrollY() * p));
                }
            }
        });
        animator.setStartDelay(delay);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
        return animator;
    }

    public void stopMarquee() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        scrollTo(0, 0);
    }

    @Override
    public void setVisibility(int vis) {
        super.setVisibility(vis);

        // Animator pause and resume exist only from API 19; on older releases the animator keeps
        // running while hidden.
        if (animator != null && Build.VERSION.SDK_INT >= 19) {
            if (vis == VISIBLE) {
                animator.resume();
            } else {
                animator.pause();
            }
        }
    }
}
