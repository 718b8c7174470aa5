/*
 * Stateless Interpolator whose curve comes from CommonUtils.curveInterpolation; the private
 * constructor leaves the shared INSTANCE as the only instance.
 */
package com.android.cts.squarehomepro;

import android.view.animation.Interpolator;

public final class CurveInterpolator implements Interpolator {
    public static final CurveInterpolator INSTANCE = new CurveInterpolator();

    private CurveInterpolator() {
    }

    @Override
    public final float getInterpolation(float f) {
        return CommonUtils.curveInterpolation(f);
    }
}
