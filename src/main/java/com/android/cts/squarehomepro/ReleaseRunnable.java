/*
 * The private constructor leaves INSTANCE as the only instance; with no fields, that one object
 * can be reused wherever a release step is queued.
 */
package com.android.cts.squarehomepro;

/**
 * Stateless shared runnable that calls WallpaperHelper.release().
 */
public final class ReleaseRunnable implements Runnable {
    public static final ReleaseRunnable INSTANCE = new ReleaseRunnable();

    private ReleaseRunnable() {
    }

    @Override
    public final void run() {
        WallpaperHelper.release();
    }
}
