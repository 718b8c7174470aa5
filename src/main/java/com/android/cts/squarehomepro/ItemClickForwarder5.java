/*
 * Adapter item click listener that forwards each click to onItemClick on the captured AppInfo. It
 * adds the captured MainActivity ahead of the adapter view, view, position and id.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder5 implements AdapterView.OnItemClickListener {
    public final AppInfo listView;
    public final MainActivity activity;

    public ItemClickForwarder5(AppInfo a, MainActivity c) {
        this.listView = a;
        this.activity = c;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        this.listView.onItemClick(this.activity, adapterView, view, i, j);
    }
}
