/*
 * Runnable that calls onRestartFromMenu on the MainActivity captured at construction each time it
 * runs.
 */
package com.android.cts.squarehomepro;

public final class MainActivityRunnable6 implements Runnable {
    public final com.android.cts.squarehomepro.MainActivity activity;

    public MainActivityRunnable6(com.android.cts.squarehomepro.MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.onRestartFromMenu();
    }

}
