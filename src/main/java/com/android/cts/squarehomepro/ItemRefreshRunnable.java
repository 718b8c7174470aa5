/*
 * Runnable that calls refreshLayout on the captured FolderView each time it runs.
 */
package com.android.cts.squarehomepro;

public final class ItemRefreshRunnable implements Runnable {
    public final FolderView item;

    public ItemRefreshRunnable(FolderView folderView) {
        this.item = folderView;
    }

    @Override
    public final void run() {
        this.item.refreshLayout();
    }
}
