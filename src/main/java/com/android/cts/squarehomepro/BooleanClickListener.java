/*
 * Dialog button listener that fixes a boolean at construction and, on each click, forwards it with
 * the dialog and button index to the owner's onOptionsConfirmed.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class BooleanClickListener implements DialogInterface.OnClickListener {
    public final AppTile.OptionsDialogFragment owner;
    public final boolean flag;

    public BooleanClickListener(AppTile.OptionsDialogFragment optionsDialogFragment, boolean z) {
        owner = optionsDialogFragment;
        flag = z;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onOptionsConfirmed(flag, dialogInterface, i);
    }
}
