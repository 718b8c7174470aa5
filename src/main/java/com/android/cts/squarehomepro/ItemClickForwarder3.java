/*
 * Adapter-view item click listener: each click's adapter view, item view, position and id are
 * passed with the stored PathCallback to onPickerItem on the stored MainActivity.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder3 implements AdapterView.OnItemClickListener {
    public final MainActivity.PathCallback pathCallback;
    public final MainActivity mainActivity;

    public ItemClickForwarder3(MainActivity mainActivity, MainActivity.PathCallback pathCallback) {
        this.mainActivity = mainActivity;
        this.pathCallback = pathCallback;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.mainActivity.onPickerItem(this.pathCallback, adapterView, view, i, j);
    }
}
