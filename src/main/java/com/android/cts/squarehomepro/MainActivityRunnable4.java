/*
 * Runnable whose run calls the static MainActivity.showMainMenuStatic, passing the activity
 * captured when the runnable was built.
 */
package com.android.cts.squarehomepro;

/** Functional interface forwarder for void Runnable.run(). */
public final class MainActivityRunnable4 implements Runnable {
    public final MainActivity activity;

    public MainActivityRunnable4(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.showMainMenuStatic(this.activity);
    }
}
