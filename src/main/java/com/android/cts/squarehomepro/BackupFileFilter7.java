/*
 * Adapts a file-filter callback into a call on the backups object, passing along the file and
 * progress dialog captured at construction.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupFileFilter7 implements CommonUtils.FileFilter2 {
    public final BackupManagementActivity.backups backups;
    public final File file;
    public final ProgressDialog progressDialog;

    public BackupFileFilter7(BackupManagementActivity.backups backups, File file, ProgressDialog progressDialog) {
        this.backups = backups;
        this.file = file;
        this.progressDialog = progressDialog;
    }

    @Override
    public final boolean accept(File file) {
        // The captured file comes first and the tested file last, and onBackupFile's boolean is
        // returned unchanged as the accept result.
        return this.backups.onBackupFile(this.file, this.progressDialog, file);
    }
}
