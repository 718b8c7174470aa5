/*
 * Runnable that, when run, calls finishCopy on the captured
 * BackupManagementActivity.CopyBackupsTask with the ProgressDialog and backup file it was built
 * with; none of the three references can change after construction.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

/** Functional interface forwarder for void Runnable.run(). */
public final class BackupProgressRunnable2 implements Runnable {
    public final BackupManagementActivity.CopyBackupsTask owner;
    public final ProgressDialog progressDialog;
    public final File backupFile;

    public BackupProgressRunnable2(final BackupManagementActivity.CopyBackupsTask owner, final ProgressDialog progressDialog, final File backupFile) {
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.backupFile = backupFile;
    }

    @Override
    public final void run() {
        this.owner.finishCopy(this.progressDialog, this.backupFile);
    }
}
