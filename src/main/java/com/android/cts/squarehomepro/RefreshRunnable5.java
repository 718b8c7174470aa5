/*
 * A Runnable that, when run, fires the app drawer view's scrollPageEvent, so that call can be
 * posted for later.
 */
package com.android.cts.squarehomepro;

public final class RefreshRunnable5 implements Runnable {
    public final AppDrawerView appDrawerScreen;

    public RefreshRunnable5(AppDrawerView appDrawerScreen) {
        this.appDrawerScreen = appDrawerScreen;
    }

    @Override
    public final void run() {
        this.appDrawerScreen.scrollPageEvent();
    }
}
