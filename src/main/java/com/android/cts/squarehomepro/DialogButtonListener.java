/*
 * Dialog click listener that forwards the dialog and clicked button value to onPositiveClick on
 * the stored ContactsTileView options fragment, whichever button it is attached to.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final ContactsTileView.OptionsDialogFragment dialogFragment;

    public DialogButtonListener(ContactsTileView.OptionsDialogFragment optionsDialogFragment) {
        this.dialogFragment = optionsDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.dialogFragment.onPositiveClick(dialogInterface, i);
    }
}
