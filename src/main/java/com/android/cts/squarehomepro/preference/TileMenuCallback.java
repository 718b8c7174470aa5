package com.android.cts.squarehomepro.preference;

import android.view.View;
import android.widget.AdapterView;

public final class TileMenuCallback implements AdapterView.OnItemClickListener {
    public TileMenuCallback(TileBackgroundPreference tileBackgroundPreference) {
    	preference = tileBackgroundPreference;
    }
    public final TileBackgroundPreference preference;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        preference.onItemClick(adapterView, view, position, id);
    }
}
