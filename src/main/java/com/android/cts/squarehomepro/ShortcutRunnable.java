/*
 * Runnable that calls the static PickShortcutActivity.refreshPadding on the captured activity,
 * letting the refresh be posted for later.
 */
package com.android.cts.squarehomepro;

public final class ShortcutRunnable implements Runnable {
    public final PickShortcutActivity owner;

    public ShortcutRunnable(final PickShortcutActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PickShortcutActivity.refreshPadding(this.owner);
    }
}
