/*
 * Item-click listener that forwards a list click, with its adapter view, row view, position and
 * id, to the preference's own onItemClick, letting the preference handle the choice.
 */
package com.android.cts.squarehomepro.preference;

import android.view.View;
import android.widget.AdapterView;

public final class ForegroundEffectClickListener implements AdapterView.OnItemClickListener {
    public ForegroundEffectClickListener(ForegroundEffectPreference foregroundEffectPreference) {
    	preference = foregroundEffectPreference;
    }
    public final ForegroundEffectPreference preference;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        preference.onItemClick(adapterView, view, position, id);
    }
}
