/*
 * Runnable whose run calls the static CloudSyncHelper.refreshLayout with the helper captured when
 * the runnable was built.
 */
package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class CloudSyncRunnable implements Runnable {
    public final CloudSyncHelper owner;

    public CloudSyncRunnable(final CloudSyncHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CloudSyncHelper.refreshLayout(this.owner);
    }
}
