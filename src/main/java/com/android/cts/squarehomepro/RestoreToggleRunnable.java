package com.android.cts.squarehomepro;

public final class RestoreToggleRunnable implements Runnable {
    public final RestoreBackupTask owner;
    public final boolean visible;

    public RestoreToggleRunnable(RestoreBackupTask owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    /**
     * Finishes the restore with the result fixed at construction when it is posted and run.
     */
    @Override
    public final void run() {
        this.owner.finishRestore(this.visible);
    }
}
