package com.android.cts.squarehomepro;

/**
 * When run, it opens the item picker of the wrapped folder page (its add button).
 */
public final class ForwardingRunnable implements Runnable {
    public final FolderView2 target;

    public ForwardingRunnable(FolderView2 target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.showItemPicker();
    }
}
