/*
 * Forwards a compound button's checked-state change, together with the gauge view given at
 * construction, to BaseTile.TileOptionsDialogFragment.onOptionCheckedChanged, which receives the
 * button and the new state unchanged.
 */
package com.android.cts.squarehomepro;

import android.widget.CompoundButton;

import com.ss.view.NeedleGaugeView;

public final class CheckedCallback implements CompoundButton.OnCheckedChangeListener {
    public final NeedleGaugeView gaugeView;

    public CheckedCallback(NeedleGaugeView needleGaugeView) {
        this.gaugeView = needleGaugeView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        BaseTile.TileOptionsDialogFragment.onOptionCheckedChanged(this.gaugeView, compoundButton, z);
    }
}
