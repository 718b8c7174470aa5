/*
 * Runs when the dialog becomes visible and passes it to the password fragment's onDialogShown, at
 * a point where the dialog's content views exist.
 */
package com.android.cts.squarehomepro.preference;

import android.content.DialogInterface;

public final class PasswordShowListener implements DialogInterface.OnShowListener {
    
    public PasswordShowListener(PasswordPreference.PasswordDlgFragment dialogController) {
    	this.dialogController = dialogController;
    }
    
    public final PasswordPreference.PasswordDlgFragment dialogController;

    @Override
    public final void onShow(DialogInterface dialog) {
        dialogController.onDialogShown(dialog);
    }
}
