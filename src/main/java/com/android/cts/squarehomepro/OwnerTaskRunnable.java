package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class OwnerTaskRunnable implements Runnable {
    public final ListUpdater owner;

    public OwnerTaskRunnable(final ListUpdater owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // All the work happens in runUpdate on the captured updater.
        this.owner.runUpdate();
    }
}
