/*
 * Runnable that starts auto-scroll on the held ListHolder when run.
 */
package com.android.cts.squarehomepro;

public final class OwnerRunTask implements Runnable {
    public final ListHolder owner;

    public OwnerRunTask(ListHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.startAutoScroll();
    }
}
