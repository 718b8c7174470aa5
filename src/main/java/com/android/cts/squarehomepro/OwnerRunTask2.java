/*
 * Runnable that calls runDeferredWork on the held AppSettings2 instance when run.
 */
package com.android.cts.squarehomepro;

public final class OwnerRunTask2 implements Runnable {
    public final AppSettings2 owner;

    public OwnerRunTask2(AppSettings2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.runDeferredWork();
    }
}
