/*
 * Runnable that calls toggleFavoriteEvent on the owning AppDrawerView for the captured AppInfo
 * when run.
 */
package com.android.cts.squarehomepro;

public final class ItemApplyTask implements Runnable {
    public final AppDrawerView owner;
    public final AppInfo item;

    public ItemApplyTask(AppDrawerView owner, AppInfo item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.toggleFavoriteEvent(item);
    }
}
