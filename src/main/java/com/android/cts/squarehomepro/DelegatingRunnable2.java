package com.android.cts.squarehomepro;

/**
 * Runnable that calls onDropTargetReload on the stored drawer view.
 */
public final class DelegatingRunnable2 implements Runnable
{
    public final AppDrawerView drawerView;

    public DelegatingRunnable2(AppDrawerView appDrawerView)
    {
        this.drawerView = appDrawerView;
    }

    public final void run()
    {
        this.drawerView.onDropTargetReload();
    }
}
