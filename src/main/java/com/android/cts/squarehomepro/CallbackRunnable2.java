/*
 * Wraps a refresh2 call on one TileAppWidget in a Runnable, so it can run later.
 */
package com.android.cts.squarehomepro;

final public class CallbackRunnable2 implements Runnable {
    public final TileAppWidget target;

    public CallbackRunnable2(TileAppWidget targetWidget) {
        target = targetWidget;
    }

    @Override
    public void run() {
        this.target.refresh2();
    }
}
