/*
 * Items callback that passes the chosen list, together with the ArrayList captured at
 * construction, to removeItems on the owning FolderView.
 */
package com.android.cts.squarehomepro;

import java.util.ArrayList;
import java.util.List;

public final class ListResultForwarder implements MainActivity.ItemsCallback {
    public final FolderView owner;
    public final ArrayList items;

    public ListResultForwarder(FolderView a, ArrayList b) {
        this.owner = a;
        this.items = b;
    }

    @Override
    public final void onItemsChosen(List list) {
        this.owner.removeItems(this.items, list);
    }
}
