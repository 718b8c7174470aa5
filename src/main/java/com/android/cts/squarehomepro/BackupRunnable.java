/*
 * Holds an owner, a progress dialog, a file and a position fixed at construction, and each run
 * passes the last three to owner.performBackup, so that call can be handed to anything that takes
 * a Runnable.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupRunnable implements Runnable {
    public final BackupManagementActivity.BackupWorker owner;
    public final ProgressDialog dialog;
    public final File file;
    public final int position;

    public BackupRunnable(BackupManagementActivity.BackupWorker owner, ProgressDialog dialog, File file, int position) {
        this.owner = owner;
        this.dialog = dialog;
        this.file = file;
        this.position = position;
    }

    @Override
    public final void run() {
        owner.performBackup(dialog, file, position);
    }
}
