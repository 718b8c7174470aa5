/*
 * Runnable that passes the visibility flag fixed at construction to the owner task's setVisible
 * when run, so the change can be posted for later.
 */
package com.android.cts.squarehomepro;

public final class BackupToggleRunnable implements Runnable {
    public final BackupManagementActivity.RestoreBackupTask owner;
    public final boolean visible;

    public BackupToggleRunnable(BackupManagementActivity.RestoreBackupTask owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public final void run() {
        this.owner.setVisible(this.visible);
    }
}
