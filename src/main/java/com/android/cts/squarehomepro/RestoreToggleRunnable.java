/*
 * Runnable that passes the visibility flag fixed at construction to the restore callback's
 * setVisible when run, so the change can be posted.
 */
package com.android.cts.squarehomepro;

public final class RestoreToggleRunnable implements Runnable {
    public final BackupPreferences.RestoreCallback owner;
    public final boolean visible;

    public RestoreToggleRunnable(BackupPreferences.RestoreCallback owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public final void run() {
        this.owner.setVisible(this.visible);
    }
}
