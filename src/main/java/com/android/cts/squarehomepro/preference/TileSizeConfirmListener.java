package com.android.cts.squarehomepro.preference;

import android.content.DialogInterface;

import com.ss.view.NeedleGaugeView;

public final class TileSizeConfirmListener implements DialogInterface.OnClickListener {
    public TileSizeConfirmListener(TileSizeWizardPreference tileSizeWizardPreference, NeedleGaugeView tuner) {
    	preference = tileSizeWizardPreference;
    	this.tuner = tuner;
    }
    public final TileSizeWizardPreference preference;
    public final NeedleGaugeView tuner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        preference.onWizardConfirmed(tuner, dialog, which);
    }
}
