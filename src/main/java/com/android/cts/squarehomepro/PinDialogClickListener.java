/*
 * Dialog click listener that passes the dialog and the clicked button value straight to the
 * owner's confirm method; the owner decides what each button means.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class PinDialogClickListener implements DialogInterface.OnClickListener {
    public final ConfirmPinActivity.ConfirmShortcutDialog owner;

    public PinDialogClickListener(ConfirmPinActivity.ConfirmShortcutDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.confirm(dialogInterface, which);
    }
}
