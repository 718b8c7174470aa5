/*
 * Forwards each list item click to the preference's onIconSelected, passing the adapter view,
 * clicked view, position and id unchanged so the preference handles the selection itself.
 */
package com.android.cts.squarehomepro.preference;

import android.view.View;
import android.widget.AdapterView;

public final class AdaptiveIconClickListener implements AdapterView.OnItemClickListener {
    public AdaptiveIconClickListener(AdaptiveIconPreference adaptiveIconPreference) {
    	preference = adaptiveIconPreference;
    }
    public final AdaptiveIconPreference preference;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        preference.onIconSelected(adapterView, view, position, id);
    }
}
