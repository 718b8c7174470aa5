/*
 * Runnable that calls refresh on the captured MyRootLayout each time it runs.
 */
package com.android.cts.squarehomepro;

public final class RootLayoutRunnable implements Runnable {
    public final MyRootLayout layout;

    public RootLayoutRunnable(MyRootLayout myRootLayout) {
        this.layout = myRootLayout;
    }

    @Override
    public final void run() {
        this.layout.refresh();
    }
}
