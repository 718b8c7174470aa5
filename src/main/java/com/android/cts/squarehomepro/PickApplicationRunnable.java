/*
 * Runnable that calls the static refreshPadding on the activity it holds, so a padding update can
 * be posted.
 */
package com.android.cts.squarehomepro;

public final class PickApplicationRunnable implements Runnable {
    public final PickApplicationActivity target;

    public PickApplicationRunnable(PickApplicationActivity pickApplicationActivity) {
        this.target = pickApplicationActivity;
    }

    @Override
    public final void run() {
        PickApplicationActivity.refreshPadding(this.target);
    }
}
