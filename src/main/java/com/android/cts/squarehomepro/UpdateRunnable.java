package com.android.cts.squarehomepro;

/**
 * Runnable that calls the list updater's update when run.
 */
public final class UpdateRunnable implements Runnable {
    public final ListUpdater listUpdater;

    public UpdateRunnable(ListUpdater listUpdater) {
        this.listUpdater = listUpdater;
    }

    @Override
    public final void run() {
        this.listUpdater.update();
    }
}
