/*
 * Adapts a list item click to the held preference by passing the adapter view, clicked view,
 * position and id unchanged to its onMenuItemClick method.
 */
package com.android.cts.squarehomepro.preference;

import android.view.View;
import android.widget.AdapterView;

public final class AppFolderIconClickListener implements AdapterView.OnItemClickListener {
    public AppFolderIconClickListener(AppFolderIconImagePreference appFolderIconImagePreference) {
    	preference = appFolderIconImagePreference;
    }
    public final AppFolderIconImagePreference preference;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        preference.onMenuItemClick(adapterView, view, position, id);
    }
}
