/*
 * Runnable that, when run, calls hideContentView on the tile group captured at construction.
 */
package com.android.cts.squarehomepro;

public final class ApplyRunnable implements Runnable {
    public final TileGroup tileGroup;

    public ApplyRunnable(TileGroup tileGroup) {
        this.tileGroup = tileGroup;
    }

    @Override
    public final void run() {
        this.tileGroup.hideContentView();
    }
}
