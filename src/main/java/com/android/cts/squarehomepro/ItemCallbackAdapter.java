/*
 * Hands each attached folder view to the owning tile group's setViewLayout when the folder reports
 * that it is attached.
 */
package com.android.cts.squarehomepro;

public final class ItemCallbackAdapter implements FolderView.AttachListener {
    public final TileGroup owner;

    public ItemCallbackAdapter(TileGroup owner) {
        this.owner = owner;
    }

    @Override
    public void onFolderAttached(FolderView folder) {
        owner.setViewLayout(folder);
    }
}
