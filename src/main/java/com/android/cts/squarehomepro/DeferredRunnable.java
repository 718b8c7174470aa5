package com.android.cts.squarehomepro;

/**
 * Runs the drawer's deferred reveal of the search target whenever this runnable is run.
 */
public final class DeferredRunnable implements Runnable {
    public final AppDrawerView owner;

    public DeferredRunnable(AppDrawerView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.revealSearchTarget();
    }
}
