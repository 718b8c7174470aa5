/*
 * Dialog click listener that hands the dialog and button index to the owning options fragment's
 * onOkClicked, adding no checks of its own.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ConfirmClickListener3 implements DialogInterface.OnClickListener {
    public final TileCalendar.OptionsDialogFragment owner;

    public ConfirmClickListener3(TileCalendar.OptionsDialogFragment optionsDialogFragment) {
        owner = optionsDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onOkClicked(dialogInterface, i);
    }
}
