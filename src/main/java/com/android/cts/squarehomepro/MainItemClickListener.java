/*
 * Item click listener that hands the adapter view, the clicked row view, the position and the row
 * id unchanged to the main activity's onPopupItemClick.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class MainItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity mainActivity;

    public MainItemClickListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.mainActivity.onPopupItemClick(adapterView, view, i, j);
    }
}
