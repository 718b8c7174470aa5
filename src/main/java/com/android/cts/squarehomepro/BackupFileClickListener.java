/*
 * Dialog click callback that passes the dialog, the pressed button and the backup file captured at
 * construction to BackupManagementActivity.confirmDelete.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

import java.io.File;

public final class BackupFileClickListener implements DialogInterface.OnClickListener {
    public final BackupManagementActivity activity;
    public final File file;

    public BackupFileClickListener(BackupManagementActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.confirmDelete(this.file, dialog, which);
    }
}
