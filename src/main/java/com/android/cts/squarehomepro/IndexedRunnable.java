/*
 * Runnable that, when run, calls resize on the stored ClockTile with the index fixed at
 * construction.
 */
package com.android.cts.squarehomepro;

public final class IndexedRunnable implements Runnable {
    public final ClockTile owner;
    public final int index;

    public IndexedRunnable(ClockTile owner2, int i) {
        owner = owner2;
        index = i;
    }

    @Override
    public final void run() {
        owner.resize(index);
    }
}
