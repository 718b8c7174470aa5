/*
 * Drawable that stacks an overlay above a background and can pulse the overlay's opacity. The
 * overlay starts invisible. startPulse builds one endlessly reversing ValueAnimator, registered
 * through an AnimatorUpdateForwarder, and applyAnimatedAlpha turns each animated value into
 * overlay alpha and redraws. stopPulse cancels the animator and hides the overlay again. Both
 * methods synchronize on this and test pulseAnimator, so repeated starts or stops do nothing
 * extra.
 */
package com.android.cts.squarehomepro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

class PulseLayerDrawable extends LayerDrawable {

    /**
     * Kept separately because only the overlay layer's alpha is animated; it must be non-null,
     * since the constructor calls setAlpha on it.
     */
    private Drawable overlayDrawable;
    /**
     * Null while no pulse runs; while it is non-null, startPulse will not create a second
     * animator.
     */
    private ValueAnimator pulseAnimator;

    public PulseLayerDrawable(Drawable background, Drawable overlay) {
        // background 为空时用透明层代替
        super(new Drawable[]{background==null? new ColorDrawable(Color.TRANSPARENT): background, overlay});
        overlayDrawable = overlay;
        // Fully transparent at first, so only the background shows until a pulse starts.
        overlayDrawable.setAlpha(0);
    }
    private void applyAnimatedAlpha(ValueAnimator animation) {
        // A null callback means nothing is hosting this drawable to redraw it, so the animation is
        // cancelled instead of updating invisible state.
        if(getCallback() == null) {
            animation.cancel();
        } else {
            // The animated int runs from 0 to 2000 but alpha accepts only 0 to 255, so values are
            // clamped: 128 gives alpha 128, while 900 or 2000 give 255, leaving the overlay fully
            // opaque for every value from 255 upward.
            overlayDrawable.setAlpha(Math.max(0, Math.min(255, (Integer) animation.getAnimatedValue())));
            invalidateSelf();
        }
    }
    public void onAnimatorUpdate(ValueAnimator animation) {
        applyAnimatedAlpha(animation);
    }

    public void startPulse(Context context) {
        synchronized (this) {
            // Pulses only when the activeNotiAlert setting (default true) is on and no animator
            // exists yet.
            if (AppSettings.getBoolean(context, "activeNotiAlert", true) && pulseAnimator == null) {
                pulseAnimator = ValueAnimator.ofInt(0, 2000);
                pulseAnimator.addUpdateListener(new AnimatorUpdateForwarder(this));
                // REVERSE with INFINITE repeats sweeps the value 0 to 2000 and back again until
                // cancel is called.
                pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                // A random start delay of 0 to 1000 ms and a duration of 1500 to 2200 ms make
                // separate instances unlikely to pulse in step.
                pulseAnimator.setStartDelay((long) (Math.random() * 1000));
                pulseAnimator.setDuration(1500 + (long) (Math.random() * 700));

                pulseAnimator.start();
            }
        }
    }
    public void stopPulse() {
        synchronized(this) {
            if(pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
                // Cancelling leaves whatever alpha the last frame set, so the overlay is hidden
                // explicitly and redrawn.
                overlayDrawable.setAlpha(0);
                invalidateSelf();
            }
        }
    }
}
