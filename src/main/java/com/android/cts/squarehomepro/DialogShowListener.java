/*
 * Relays the dialog's show event to the bound password dialog fragment's onDialogShown, passing
 * the shown dialog through unchanged; it holds nothing else.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MyPreferencesActivity.PasswordDialogFragment owner;

    public DialogShowListener(MyPreferencesActivity.PasswordDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        owner.onDialogShown(dialog);
    }
}
