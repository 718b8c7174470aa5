/*
 * List click callback that hands MainActivity.onIconMenuSelected the item array and AppTile
 * captured at construction, together with the clicked adapter view, row view, position and id.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener4 implements AdapterView.OnItemClickListener {

    public final MainActivity activity;
    public final Integer[] items;
    public final AppTile adapter;

    public ItemClickListener4(MainActivity activity, Integer[] items, AppTile adapter) {
        this.activity = activity;
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(
            AdapterView<?> adapterView, View view, int position, long id) {
        this.activity.onIconMenuSelected(this.items, this.adapter, adapterView, view, position, id);
    }
}
