/*
 * Runnable that calls loadItems on the PickApplicationActivity it holds, so that call can be
 * handed to anything accepting a Runnable.
 */
package com.android.cts.squarehomepro;

public final class RunnableDelegate implements Runnable {
    public final PickApplicationActivity activity;

    public RunnableDelegate(PickApplicationActivity pickApplicationActivity) {
        this.activity = pickApplicationActivity;
    }

    @Override
    public final void run() {
        this.activity.loadItems();
    }
}
