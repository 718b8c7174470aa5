/*
 * Forwards every frame update of a ValueAnimator to the PulseLayerDrawable given at construction,
 * so that drawable receives the animator itself and can read its current value.
 */
package com.android.cts.squarehomepro;

public final class AnimatorUpdateForwarder implements android.animation.ValueAnimator.AnimatorUpdateListener {
    public final com.android.cts.squarehomepro.PulseLayerDrawable target;

    public AnimatorUpdateForwarder(com.android.cts.squarehomepro.PulseLayerDrawable target) {
        super();
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(android.animation.ValueAnimator animator) {
        this.target.onAnimatorUpdate(animator);
    }

}
