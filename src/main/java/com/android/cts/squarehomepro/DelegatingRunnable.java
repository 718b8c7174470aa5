/*
 * Runnable that calls reloadAllEvent on the AppDrawerView captured at construction whenever it
 * runs.
 */
package com.android.cts.squarehomepro;

public final class DelegatingRunnable implements Runnable {
    public final AppDrawerView target;

    public DelegatingRunnable(final AppDrawerView appdrawerview) {
        this.target = appdrawerview;
    }

    @Override
    public final void run() {
        this.target.reloadAllEvent();
    }
}
