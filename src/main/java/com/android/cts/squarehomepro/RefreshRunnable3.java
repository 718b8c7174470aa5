/*
 * Runnable that calls refresh on the stored AppSorter each time it runs.
 */
package com.android.cts.squarehomepro;

public final class RefreshRunnable3 implements Runnable {
    public final AppSorter owner;

    public RefreshRunnable3(AppSorter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.refresh();
    }
}
