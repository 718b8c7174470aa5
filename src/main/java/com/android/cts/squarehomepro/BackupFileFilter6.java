/*
 * File filter for a DeleteBackupsTask that delegates each accept call to processFile and uses its
 * result as the verdict.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupFileFilter6 implements CommonUtils.FileFilter2 {
    public final BackupManagementActivity.DeleteBackupsTask owner;
    public final File file;
    public final ProgressDialog progressDialog;

    public BackupFileFilter6(BackupManagementActivity.DeleteBackupsTask owner, File file, ProgressDialog progressDialog) {
        this.owner = owner;
        this.file = file;
        this.progressDialog = progressDialog;
    }

    @Override
    public final boolean accept(File file) {
        // Two different files reach processFile: the field is the file bound at construction, the
        // argument is the one being filtered.
        return owner.processFile(this.file, progressDialog, file);
    }
}
