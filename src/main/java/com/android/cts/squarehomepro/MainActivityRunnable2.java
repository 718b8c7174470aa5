/*
 * Runnable that calls resetHomeClicked on the stored MainActivity each time it runs.
 */
package com.android.cts.squarehomepro;

public final class MainActivityRunnable2 implements Runnable {
    public final MainActivity activity;

    public MainActivityRunnable2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.resetHomeClicked();
    }
}
