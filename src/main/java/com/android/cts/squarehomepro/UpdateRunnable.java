/*
 * A Runnable that calls update on the AppSorter captured at construction each time it runs.
 */
package com.android.cts.squarehomepro;

public final class UpdateRunnable implements Runnable {
    public final AppSorter listUpdater;

    public UpdateRunnable(AppSorter listUpdater) {
        this.listUpdater = listUpdater;
    }

    @Override
    public final void run() {
        this.listUpdater.update();
    }
}
