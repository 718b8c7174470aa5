/*
 * Wraps applyPendingChanges on one AppSorter in a Runnable, so the changes are applied when it
 * runs.
 */
package com.android.cts.squarehomepro;

final public class PendingChangesRunnable implements Runnable {
    public final AppSorter target;

    public PendingChangesRunnable(AppSorter sorter) {
        this.target = sorter;
    }

    @Override
    public void run() {
        this.target.applyPendingChanges();
    }
}
