/*
 * Shared stateless task calling MainActivity.markForRecreate; the private constructor keeps
 * INSTANCE the only instance.
 */
package com.android.cts.squarehomepro;

public final class MainActivityRunnable3 implements Runnable {
    public static final MainActivityRunnable3 INSTANCE = new MainActivityRunnable3();

    private MainActivityRunnable3() {
    }

    @Override
    public void run() {
        MainActivity.markForRecreate();
    }
}
