/*
 * The private constructor leaves INSTANCE as the only instance, and since it keeps no fields that
 * one object can be shared everywhere.
 */
package com.android.cts.squarehomepro;

/**
 * Stateless shared runnable that runs AppDrawerView.animateMenuSource.
 */
public final class DefaultRunnable implements Runnable {
    public static final DefaultRunnable INSTANCE = new DefaultRunnable();

    private DefaultRunnable() {
    }

    @Override
    public final void run() {
        AppDrawerView.animateMenuSource();
    }
}
