/*
 * Holds a backups task, a progress dialog, a file and a count, and when run passes the last three
 * to the task's updateProgress. This lets the progress update be queued as a Runnable instead of
 * called directly.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

final public class BackupProgressRunnable3 implements Runnable {
    public final BackupManagementActivity.backups task;
    public final ProgressDialog dialog;
    public final File file;
    /**
     * Passed unchanged as the third argument of updateProgress.
     */
    public final int count;

    public BackupProgressRunnable3(BackupManagementActivity.backups backupsTask, ProgressDialog resultDialog, File resultFile, int total) {
        this.task = backupsTask;
        this.dialog = resultDialog;
        this.file = resultFile;
        this.count = total;
    }

    @Override
    public void run() {
        this.task.updateProgress(this.dialog, this.file, this.count);
    }
}
