/*
 * A Runnable that, when run, calls the page manager overlay's onReturnHome, so the return can be
 * posted or delayed.
 */
package com.android.cts.squarehomepro;

public final class ViewRunnable3 implements Runnable {
    public final PageManagerOverlay pageManagerOverlay;

    public ViewRunnable3(PageManagerOverlay pageManagerOverlay) {
        this.pageManagerOverlay = pageManagerOverlay;
    }

    @Override
    public final void run() {
        this.pageManagerOverlay.onReturnHome();
    }
}
