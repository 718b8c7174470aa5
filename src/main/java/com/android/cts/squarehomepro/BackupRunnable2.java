/*
 * Runnable that calls update on the captured BackupManagementActivity.emptyView with the boolean
 * fixed at construction, so the call can be posted to run later.
 */
package com.android.cts.squarehomepro;

public final class BackupRunnable2 implements Runnable {
    public final BackupManagementActivity.emptyView owner;
    public final boolean enabled;

    public BackupRunnable2(BackupManagementActivity.emptyView weatherview, boolean b) {
        this.owner = weatherview;
        this.enabled = b;
    }

    @Override
    public final void run() {
        this.owner.update(this.enabled);
    }

}
