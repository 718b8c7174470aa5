/*
 * Runnable whose run calls the static MainActivity.handleHome with the activity captured when the
 * runnable was created.
 */
package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class MainActivityRefreshRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityRefreshRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.handleHome(this.activity);
    }
}
