/*
 * Captures a progress dialog, a message, a progress value and a maximum, and applies them through
 * BackupManagementActivity.CopyBackupsTask.updateProgress when run; the constructor takes them in
 * dialog, message, progress, max order.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

public final class ProgressUpdateRunnable implements Runnable
{
    public final int progress;
    public final int max;
    public final ProgressDialog progressDialog;
    public final String message;

    public ProgressUpdateRunnable(ProgressDialog progressDialog, String s, int i, int j)
    {
        this.progressDialog = progressDialog;
        this.message = s;
        this.progress = i;
        this.max = j;
    }

    public final void run()
    {
        BackupManagementActivity.CopyBackupsTask.updateProgress(this.progressDialog, this.message, this.progress, this.max);
    }
}
