/*
 * Dialog click listener that forwards the dialog and button index unchanged to onPositiveClick of
 * the captured TileOptionsDialogFragment, whichever button it is attached to.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickForwarder2 implements DialogInterface.OnClickListener {
    public final BaseTile.TileOptionsDialogFragment owner;

    public DialogClickForwarder2(final BaseTile.TileOptionsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.owner.onPositiveClick(dialogInterface, n);
    }
}
