/*
 * Runnable whose run calls the static DialogController.refreshCubeTint, passing the controller
 * captured when the runnable was created.
 */
package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class FolderRefreshRunnable implements Runnable {
    public final DialogController owner;

    public FolderRefreshRunnable(final DialogController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DialogController.refreshCubeTint(this.owner);
    }
}
