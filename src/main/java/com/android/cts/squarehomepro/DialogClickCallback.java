/*
 * Dialog button listener that routes each click, with the dialog and the clicked button index, to
 * onPasswordSubmit of the PasswordDialogFragment supplied at construction; it keeps no state of
 * its own.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickCallback implements DialogInterface.OnClickListener {
    public final MyPreferencesActivity.PasswordDialogFragment fragment;

    public DialogClickCallback(MyPreferencesActivity.PasswordDialogFragment passwordDialogFragment) {
        this.fragment = passwordDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.onPasswordSubmit(dialogInterface, i);
    }
}
