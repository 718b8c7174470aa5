package com.android.cts.squarehomepro;

public final class PostRunnable implements Runnable {
    public final CloudSyncHelper owner;
    public final CloudSyncHelper.Tile entry;

    public PostRunnable(CloudSyncHelper owner, CloudSyncHelper.Tile entry) {
        this.owner = owner;
        this.entry = entry;
    }

    /**
     * Runs the bound entry through runActionSafely when the posted runnable executes.
     */
    @Override
    public void run() {
        owner.runActionSafely(entry);
    }
}
