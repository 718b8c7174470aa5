package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class FolderRefreshRunnable implements Runnable {
    public final CubeLayout owner;

    public FolderRefreshRunnable(final CubeLayout owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This calls the static tint refresh with the layout captured at creation.
        CubeLayout.refreshCubeTint(this.owner);
    }
}
