/*
 * Adapts the file filter callback to RestoreBackupTask.handleFile, passing the directory and
 * progress dialog fixed at construction along with each offered file, and returns its answer as
 * accept's result.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupFileFilter4 implements CommonUtils.FileFilter2 {
    public final RestoreBackupTask manager;
    public final File directory;
    public final ProgressDialog progress;

    public BackupFileFilter4(RestoreBackupTask manager, File directory, ProgressDialog progress) {
        this.manager = manager;
        this.directory = directory;
        this.progress = progress;
    }

    @Override
    public boolean accept(File file) {
        return manager.handleFile(directory, progress, file);
    }
}
