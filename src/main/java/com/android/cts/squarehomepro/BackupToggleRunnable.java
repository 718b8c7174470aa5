package com.android.cts.squarehomepro;

public final class BackupToggleRunnable implements Runnable {
    public final RestoreBackupTask owner;
    public final boolean visible;

    public BackupToggleRunnable(RestoreBackupTask owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    /**
     * Finishes the restore with the result captured at construction, so it can be posted and run later.
     */
    @Override
    public final void run() {
        this.owner.finishRestore(this.visible);
    }
}
