package com.android.cts.squarehomepro;

/**
 * Runs the owned task's execute method whenever this runnable is run.
 */
public final class DeferredRunnable implements Runnable {
    public final TaskHost.Task owner;

    public DeferredRunnable(TaskHost.Task owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.execute();
    }
}
