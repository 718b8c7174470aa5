/*
 * Runnable that calls showItems on the stored MenuPanel each time it runs.
 */
package com.android.cts.squarehomepro;

public final class ShowItemsRunnable implements Runnable {
    public final MenuPanel owner;

    public ShowItemsRunnable(MenuPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.showItems();
    }
}
