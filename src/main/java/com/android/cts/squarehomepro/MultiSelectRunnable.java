/*
 * Runnable that calls flush on the selection callback given at construction each time it is run.
 */
package com.android.cts.squarehomepro;

public final class MultiSelectRunnable implements Runnable {
    public final MultiSelectItemLayout.SelectionCallback owner;

    public MultiSelectRunnable(MultiSelectItemLayout.SelectionCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.flush();
    }
}
