/*
 * Runnable that passes the stored AppSorter to the static AppSorter.refresh when run.
 */
package com.android.cts.squarehomepro;

public final class ForwardingRunnable2 implements Runnable
{
    public final AppSorter sorter;

    public ForwardingRunnable2(AppSorter appSorter)
    {
        this.sorter = appSorter;
    }

    public final void run()
    {
        AppSorter.refresh(this.sorter);
    }
}
