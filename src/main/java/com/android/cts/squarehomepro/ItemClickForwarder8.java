/*
 * An item-click listener that routes a tapped row to the shared context-menu handler, with the
 * activity and menu items captured at construction plus the adapter view, row, position and id.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder8 implements AdapterView.OnItemClickListener {
    public final Activity activity;
    public final MenuItem[] menuItems;

    public ItemClickForwarder8(Activity activity, MenuItem[] menuItems) {
        this.activity = activity;
        this.menuItems = menuItems;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        CommonUtils.onContextMenuItemClick(this.activity, this.menuItems, adapterView, view, position, id);
    }
}
