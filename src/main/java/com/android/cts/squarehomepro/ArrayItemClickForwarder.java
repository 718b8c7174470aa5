/*
 * Adapter item-click listener that passes each click, with the fixed Integer array it was built
 * with and every click argument, to the owning AppDrawerView's onMenuItemSelectedEvent.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ArrayItemClickForwarder implements AdapterView.OnItemClickListener {
    public final AppDrawerView owner;
    public final Integer[] items;

    public ArrayItemClickForwarder(AppDrawerView owner, Integer[] items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        owner.onMenuItemSelectedEvent(items, parent, view, position, id);
    }
}
