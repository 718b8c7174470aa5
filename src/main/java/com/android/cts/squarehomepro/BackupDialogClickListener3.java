/*
 * Routes dialog button clicks to the owning BackupManagementActivity's onDialogButtonClick,
 * passing the dialog and the clicked button index unchanged.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class BackupDialogClickListener3 implements android.content.DialogInterface.OnClickListener {
    public final BackupManagementActivity owner;

    public BackupDialogClickListener3(BackupManagementActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        owner.onDialogButtonClick(di, i);
    }
}
