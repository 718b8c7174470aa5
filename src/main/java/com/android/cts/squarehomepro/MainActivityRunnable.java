/*
 * Runnable that calls execute on the pending action it holds each time it runs.
 */
package com.android.cts.squarehomepro;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity.PendingAction target;

    public MainActivityRunnable(MainActivity.PendingAction pendingAction) {
        this.target = pendingAction;
    }

    @Override
    public final void run() {
        this.target.execute();
    }
}
