/*
 * Runnable that carries a progress dialog, a file and an index given at construction. When run, it
 * hands all three to the backup worker's handleResult. It computes nothing, so the worker receives
 * exactly the values passed to the constructor.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupProgressRunnable implements Runnable {
    public final BackupManagementActivity.BackupWorker worker;
    public final ProgressDialog progressDialog;
    public final File file;
    public final int index;

    public BackupProgressRunnable(BackupManagementActivity.BackupWorker backupWorker, ProgressDialog progressDialog, File file, int i) {
        worker = backupWorker;
        this.progressDialog = progressDialog;
        this.file = file;
        index = i;
    }

    @Override
    public final void run() {
        worker.handleResult(progressDialog, file, index);
    }
}
