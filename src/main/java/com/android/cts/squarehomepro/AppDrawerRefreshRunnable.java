/*
 * Wraps the static AppDrawerView.refreshLayout call for one view in a Runnable, so the refresh can
 * run later.
 */
package com.android.cts.squarehomepro;

public final class AppDrawerRefreshRunnable implements Runnable {
    public final AppDrawerView target;

    public AppDrawerRefreshRunnable(AppDrawerView appDrawerView) {
        this.target = appDrawerView;
    }

    @Override
    public void run() {
        AppDrawerView.refreshLayout(target);
    }
}
