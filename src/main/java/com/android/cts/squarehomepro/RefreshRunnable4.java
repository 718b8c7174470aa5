/*
 * Runnable that calls refresh on the AppSorter captured at construction each time it runs.
 */
package com.android.cts.squarehomepro;

public final class RefreshRunnable4 implements Runnable {
    public final com.android.cts.squarehomepro.AppSorter owner;

    public RefreshRunnable4(com.android.cts.squarehomepro.AppSorter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.refresh();
    }

}
