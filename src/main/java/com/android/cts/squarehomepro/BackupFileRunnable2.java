/*
 * Captures one backup file together with its DeleteBackupsTask, so that running this task calls
 * handleFile with that file, wherever the task is executed.
 */
package com.android.cts.squarehomepro;

public final class BackupFileRunnable2 implements Runnable {
    public final com.android.cts.squarehomepro.BackupManagementActivity.DeleteBackupsTask handler;
    public final java.io.File file;

    public BackupFileRunnable2(com.android.cts.squarehomepro.BackupManagementActivity.DeleteBackupsTask handler, java.io.File file) {
        super();
        this.handler = handler;
        this.file = file;
    }

    @Override
    public final void run() {
        this.handler.handleFile(this.file);
    }

}
