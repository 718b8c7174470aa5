/*
 * Runnable that calls execute on the captured ItemTask each time it runs.
 */
package com.android.cts.squarehomepro;

public final class ItemRunnable2 implements Runnable {
    public final ItemTask owner;

    public ItemRunnable2(ItemTask a) {
        super();
        this.owner = a;
    }

    @Override
    public final void run() {
        this.owner.execute();
    }
}
