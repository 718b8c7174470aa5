/*
 * Dialog click listener that passes each click, with the captured AppInfo, the dialog and the
 * clicked index, to hideItemEvent on the owning AppDrawerView.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ItemActionListener implements DialogInterface.OnClickListener {
    public final AppDrawerView owner;
    public final AppInfo item;

    public ItemActionListener(AppDrawerView owner, AppInfo launcherItem) {
        this.owner = owner;
        this.item = launcherItem;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.hideItemEvent(this.item, dialogInterface, i);
    }
}
