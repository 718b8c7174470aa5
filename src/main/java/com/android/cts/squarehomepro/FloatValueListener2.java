/*
 * A float-result listener that passes each new value, unchanged, to the tile widget's
 * opacity-changed handler.
 */
package com.android.cts.squarehomepro;

public final class FloatValueListener2 implements CommonUtils.FloatResultListener {
    public final TileAppWidget tileAppWidget;

    public FloatValueListener2(TileAppWidget tileAppWidget) {
        this.tileAppWidget = tileAppWidget;
    }

    @Override
    public final void onValueChanged(float f) {
        this.tileAppWidget.onOpacityChanged(f);
    }
}
