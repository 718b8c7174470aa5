package com.android.cts.squarehomepro.preference;

import android.view.View;
import android.widget.AdapterView;

public final class TileStyleClickListener implements AdapterView.OnItemClickListener {
    public TileStyleClickListener(TileStylePreference tileStylePreference, String[] labels) {
    	preference = tileStylePreference;
    	this.labels = labels;
    }
    public final TileStylePreference preference;
    public final String[] labels;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        preference.onStyleItemClick(labels, adapterView, view, position, id);
    }
}
