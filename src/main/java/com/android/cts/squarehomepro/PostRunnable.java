/*
 * Runnable that calls runActionSafely on the bound CloudSyncHelper, passing the item view captured
 * at construction.
 */
package com.android.cts.squarehomepro;

public final class PostRunnable implements Runnable {
    public final CloudSyncHelper owner;
    public final CloudSyncHelper.ItemView entry;

    public PostRunnable(CloudSyncHelper owner, CloudSyncHelper.ItemView entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void run() {
        owner.runActionSafely(entry);
    }
}
