package com.android.cts.squarehomepro;

/**
 * Runs the drawer screen's scrollPageEvent when executed.
 */
public final class RefreshRunnable5 implements Runnable {
    public final AppDrawerScreen appDrawerScreen;

    public RefreshRunnable5(AppDrawerScreen appDrawerScreen) {
        this.appDrawerScreen = appDrawerScreen;
    }

    @Override
    public final void run() {
        this.appDrawerScreen.scrollPageEvent();
    }
}
