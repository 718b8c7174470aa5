/*
 * Forwards each float from a CommonUtils.FloatResultListener callback to onScaleChanged on the
 * TileAppWidget supplied at construction.
 */
package com.android.cts.squarehomepro;

public final class FloatValueListener implements com.android.cts.squarehomepro.CommonUtils.FloatResultListener {
    public final com.android.cts.squarehomepro.TileAppWidget target;

    public FloatValueListener(com.android.cts.squarehomepro.TileAppWidget target) {
        super();
        this.target = target;
    }

    @Override
    public final void onValueChanged(float value) {
        this.target.onScaleChanged(value);
    }

}
