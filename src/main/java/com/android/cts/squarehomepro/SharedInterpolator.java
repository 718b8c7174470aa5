package com.android.cts.squarehomepro;

import android.view.animation.Interpolator;

/**
 * Stateless, so one shared INSTANCE is enough and the constructor is private. It delegates to
 * PhotoSlideTile.slideInterpolation.
 */
public final class SharedInterpolator implements Interpolator {
    public static final SharedInterpolator INSTANCE = new SharedInterpolator();

    private SharedInterpolator() {
    }

    @Override
    public final float getInterpolation(float f) {
        return PhotoSlideTile.slideInterpolation(f);
    }
}
