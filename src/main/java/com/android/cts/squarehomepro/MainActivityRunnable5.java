/*
 * Runnable that calls onLockClicked on the stored MainActivity each time it runs.
 */
package com.android.cts.squarehomepro;

public final class MainActivityRunnable5 implements Runnable
{
    public final MainActivity activity;

    public MainActivityRunnable5(MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }

    public final void run()
    {
        this.activity.onLockClicked();
    }
}
