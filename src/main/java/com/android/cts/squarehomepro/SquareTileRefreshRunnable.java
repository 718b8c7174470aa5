/*
 * Wraps the static SquareTileView.refreshTile call for one view in a Runnable, so the refresh can
 * run later.
 */
package com.android.cts.squarehomepro;

final public class SquareTileRefreshRunnable implements Runnable {
    public final SquareTileView target;

    public SquareTileRefreshRunnable(SquareTileView squareTileView) {
        this.target = squareTileView;
    }

    @Override
    public void run() {
        SquareTileView.refreshTile(this.target);
    }
}
