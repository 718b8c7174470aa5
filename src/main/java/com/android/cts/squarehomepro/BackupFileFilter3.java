/*
 * File filter that hands each file, together with the progress dialog fixed at construction, to
 * the restore task's handleFile and accepts the file exactly when that call returns true.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupFileFilter3 implements CommonUtils.FileFilter2 {
    public final BackupManagementActivity.RestoreBackupTask owner;
    public final ProgressDialog progressDialog;

    public BackupFileFilter3(BackupManagementActivity.RestoreBackupTask restoreBackupTask, ProgressDialog dialog) {
        this.owner = restoreBackupTask;
        this.progressDialog = dialog;
    }

    @Override
    public final boolean accept(File file) {
        return this.owner.handleFile(this.progressDialog, file);
    }
}
