package com.android.cts.squarehomepro;

/**
 * Calls applyRotation (the launch options, then the launch) on the captured tile when run.
 */
public final class ItemRunnable implements Runnable {
    public final BaseTile item;
    public final MainActivity activity;

    public ItemRunnable(BaseTile item, MainActivity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void run() {
        item.applyRotation(activity);
    }
}
