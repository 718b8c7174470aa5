/*
 * Adapts a dialog button click to the analog clock tile's OptionsDialog, passing the dialog and
 * the clicked button index unchanged to its onPositive method on every click.
 */
package com.android.cts.squarehomepro;

public final class AnalogClockDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final com.android.cts.squarehomepro.AnalogClockTile.OptionsDialog owner;

    public AnalogClockDialogClickListener(com.android.cts.squarehomepro.AnalogClockTile.OptionsDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        this.owner.onPositive(dialog, which);
    }

}
