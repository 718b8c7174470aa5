/*
 * Adapter item-click listener that passes the adapter view, clicked row view, position and row id
 * unchanged to onSpinnerItem of the MainActivity it was built with.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickCallback implements AdapterView.OnItemClickListener {
    public final MainActivity mainActivity;

    public ItemClickCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.mainActivity.onSpinnerItem(adapterView, view, i, j);
    }
}
