/*
 * Runnable that, when run, passes the FrameLayout captured at construction to the owner's
 * applyLayout, so the call can be posted and run later.
 */
package com.android.cts.squarehomepro;

import android.widget.FrameLayout;

public final class LayoutRunnable implements Runnable {
    public final MainActivity.LayoutCallback owner;
    public final FrameLayout container;

    public LayoutRunnable(MainActivity.LayoutCallback owner, FrameLayout container) {
        this.owner = owner;
        this.container = container;
    }

    @Override
    public final void run() {
        owner.applyLayout(container);
    }
}
