/*
 * A Runnable that, when run, refreshes the backup list of the activity captured at construction
 * through the static refreshBackups helper, so the refresh can be posted or deferred.
 */
package com.android.cts.squarehomepro;

public final class BackupRefreshRunnable2 implements Runnable {
    public final BackupManagementActivity backupManagementActivity;

    public BackupRefreshRunnable2(BackupManagementActivity backupManagementActivity) {
        this.backupManagementActivity = backupManagementActivity;
    }

    @Override
    public final void run() {
        BackupManagementActivity.refreshBackups(this.backupManagementActivity);
    }
}
