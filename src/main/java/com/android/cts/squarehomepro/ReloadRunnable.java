/*
 * Runnable that calls onQueryFailed on the captured ContactsTileView when it is executed.
 */
package com.android.cts.squarehomepro;

public final class ReloadRunnable implements Runnable {
    public final ContactsTileView tileView;

    public ReloadRunnable(ContactsTileView contactsTileView) {
        this.tileView = contactsTileView;
    }

    @Override
    public final void run() {
        this.tileView.onQueryFailed();
    }
}
