/*
 * File filter whose accept decision is made by BackupManagementActivity.BackupWorker.acceptFile,
 * which receives each file together with the ProgressDialog captured at construction.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupFileFilter2 implements CommonUtils.FileFilter2 {
    public final BackupManagementActivity.BackupWorker owner;
    public final ProgressDialog dialog;
    public BackupFileFilter2(BackupManagementActivity.BackupWorker owner, ProgressDialog dialog){
        this.owner = owner;
        this.dialog = dialog;
    }
    @Override
    public final boolean accept(File file){
        return owner.acceptFile(dialog, file);
    }
}
