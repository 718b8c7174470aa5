/*
 * Dialog click listener that forwards to PageManagerOverlay.onSetHomeConfirm, putting the int
 * captured at construction before the dialog and button index.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class OptionClickListener implements DialogInterface.OnClickListener {
    public final PageManagerOverlay owner;
    public final int which;

    public OptionClickListener(PageManagerOverlay owner, int which) {
        this.owner = owner;
        this.which = which;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onSetHomeConfirm(which, dialogInterface, i);
    }
}
