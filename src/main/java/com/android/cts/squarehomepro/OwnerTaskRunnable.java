/*
 * Runnable whose run calls runUpdate on the AppSorter captured when the runnable was built.
 */
package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class OwnerTaskRunnable implements Runnable {
    public final AppSorter owner;

    public OwnerTaskRunnable(final AppSorter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.runUpdate();
    }
}
