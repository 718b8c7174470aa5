/*
 * A Runnable that, when run, hands the string captured at construction to the settings object's
 * processPending, so the call can be posted for later.
 */
package com.android.cts.squarehomepro;

public final class StringRunnable implements Runnable {
    public final AppSettings2 dataManager;
    public final String value;

    public StringRunnable(AppSettings2 dataManager, String value) {
        this.dataManager = dataManager;
        this.value = value;
    }

    @Override
    public final void run() {
        this.dataManager.processPending(this.value);
    }
}
