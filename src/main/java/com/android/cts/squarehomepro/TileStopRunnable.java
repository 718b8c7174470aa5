/*
 * Runnable that calls onLaunch on the captured AppDrawerView.TileHolder each time it runs.
 */
package com.android.cts.squarehomepro;

public final class TileStopRunnable implements Runnable {
    public final AppDrawerView.TileHolder tile;

    public TileStopRunnable(AppDrawerView.TileHolder tileHolder) {
        this.tile = tileHolder;
    }

    @Override
    public final void run() {
        this.tile.onLaunch();
    }
}
