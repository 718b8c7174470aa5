/*
 * Runnable that calls onMenuButtonEvent on the given AppDrawerView with the index captured at
 * construction.
 */
package com.android.cts.squarehomepro;

public final class IntArgRunnable implements Runnable {
    public final AppDrawerView target;
    public final int index;

    public IntArgRunnable(AppDrawerView target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        target.onMenuButtonEvent(this.index);
    }
}
