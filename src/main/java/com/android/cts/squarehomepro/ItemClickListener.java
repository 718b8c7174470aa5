/*
 * Click listener that hands the clicked view and the app item fixed at construction to the folder
 * view's onTileMenuNow.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final FolderView2 owner;
    public final AppInfo item;

    public ItemClickListener(FolderView2 owner, AppInfo item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        this.owner.onTileMenuNow(this.item, v);
    }
}
