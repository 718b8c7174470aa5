/*
 * Runnable that calls handleBackupFile on the held BackupWorker with the flag and file captured at
 * construction; both fields are final, so run always uses those values.
 */
package com.android.cts.squarehomepro;

import java.io.File;

public final class BackupFileTask implements Runnable {
    public final BackupManagementActivity.BackupWorker owner;
    public final boolean flag;
    public final File file;

    public BackupFileTask(BackupManagementActivity.BackupWorker owner, boolean flag, File file) {
        this.owner = owner;
        this.flag = flag;
        this.file = file;
    }

    @Override
    public final void run() {
        owner.handleBackupFile(flag, file);
    }
}
