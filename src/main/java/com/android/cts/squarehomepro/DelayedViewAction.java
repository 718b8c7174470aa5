/*
 * Runnable that captures a view and, when executed, passes it to handleView on the stored
 * MainActivityTouchHandler.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class DelayedViewAction implements Runnable {
    public final View view;
    public final MainActivityTouchHandler touchHandler;

    public DelayedViewAction(MainActivityTouchHandler mainActivityTouchHandler, View view) {
        this.touchHandler = mainActivityTouchHandler;
        this.view = view;
    }

    @Override
    public final void run() {
        this.touchHandler.handleView(this.view);
    }
}
