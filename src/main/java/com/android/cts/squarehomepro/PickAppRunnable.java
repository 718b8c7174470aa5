/*
 * Runnable that calls refreshUpdates on the PickApplicationActivity it was built with.
 */
package com.android.cts.squarehomepro;

public final class PickAppRunnable implements Runnable {
    public final PickApplicationActivity activity;

    public PickAppRunnable(PickApplicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshUpdates();
    }
}
