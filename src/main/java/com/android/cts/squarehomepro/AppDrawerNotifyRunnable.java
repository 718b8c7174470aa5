/*
 * Runnable that, when run, calls notifyAdapterEvent on the app drawer view it was built with, so
 * the call can be posted for later.
 */
package com.android.cts.squarehomepro;

public final class AppDrawerNotifyRunnable implements Runnable {
    public final AppDrawerView target;

    public AppDrawerNotifyRunnable(AppDrawerView appDrawerView) {
        this.target = appDrawerView;
    }

    @Override
    public final void run() {
        this.target.notifyAdapterEvent();
    }
}
