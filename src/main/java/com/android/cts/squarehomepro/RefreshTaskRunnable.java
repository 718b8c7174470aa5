package com.android.cts.squarehomepro;

/**
 * Calls refreshLayoutPublic on the owning FolderView2 each time it runs.
 */
public final class RefreshTaskRunnable implements Runnable {
    public final FolderView2 owner;

    public RefreshTaskRunnable(FolderView2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.refreshLayoutPublic();
    }
}
