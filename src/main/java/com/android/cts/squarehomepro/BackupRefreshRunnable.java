/*
 * Runnable that calls refresh on the captured CopyBackupsTask each time it runs.
 */
package com.android.cts.squarehomepro;

public final class BackupRefreshRunnable implements Runnable {
    public final CopyBackupsTask owner;

    public BackupRefreshRunnable(CopyBackupsTask copyBackupsTask) {
        this.owner = copyBackupsTask;
    }

    @Override
    public final void run() {
        this.owner.refresh();
    }
}
