/*
 * Dialog button listener that forwards the dialog and the pressed button index to the password
 * fragment's onVerifyClicked, keeping the click logic in the fragment.
 */
package com.android.cts.squarehomepro.preference;

import android.content.DialogInterface;

public final class PasswordDialogClickListener implements DialogInterface.OnClickListener {
    public PasswordDialogClickListener(PasswordPreference.PasswordDlgFragment dialogController) {
    	this.dialogController = dialogController;
    }
    public final PasswordPreference.PasswordDlgFragment dialogController;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialogController.onVerifyClicked(dialog, which);
    }
}
