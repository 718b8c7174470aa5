/*
 * Runnable that, when run, calls handleBackupFile on the captured
 * BackupManagementActivity.floatingButton with the restoreMode flag and backup file set at
 * construction; the final fields fix all three values.
 */
package com.android.cts.squarehomepro;

import java.io.File;

/** Functional interface forwarder for void Runnable.run(). */
public final class BackupFileRunnable implements Runnable {
    public final BackupManagementActivity.floatingButton owner;
    public final boolean restoreMode;
    public final File backupFile;

    public BackupFileRunnable(final BackupManagementActivity.floatingButton owner, final boolean restoreMode, final File backupFile) {
        this.owner = owner;
        this.restoreMode = restoreMode;
        this.backupFile = backupFile;
    }

    @Override
    public final void run() {
        this.owner.handleBackupFile(this.restoreMode, this.backupFile);
    }
}
