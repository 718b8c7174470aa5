/*
 * Runnable that invokes onNotifyData on the stored CloudSyncHelper each time it runs.
 */
package com.android.cts.squarehomepro;

public final class NotifyDataRunnable implements Runnable {
    public final CloudSyncHelper owner;

    public NotifyDataRunnable(CloudSyncHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.onNotifyData();
    }
}
