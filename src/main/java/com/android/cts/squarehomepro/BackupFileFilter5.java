/*
 * Zip entry filter that leaves each accept decision to the owner's acceptBackupFile, passing the
 * backup File and ProgressDialog captured at construction together with the entry being tested.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import app.display.ZipUtils.EntryFilter;

import java.io.File;

public final class BackupFileFilter5 implements EntryFilter {
    
    public final BackupManagementActivity.emptyView owner;
    public final File file;
    public final ProgressDialog dialog;

    public BackupFileFilter5(BackupManagementActivity.emptyView owner, File file, ProgressDialog dialog) {
        this.owner = owner;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public final boolean accept(File entry) {
        return owner.acceptBackupFile( file, dialog, entry);
    }
}
