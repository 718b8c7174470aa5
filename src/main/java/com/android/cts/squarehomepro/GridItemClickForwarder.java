/*
 * Adapts the drawer view's onSortSelected method to the AdapterView click listener interface and
 * keeps only a reference to that host.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes grid item clicks to the host's onSortSelected unchanged.
 */
public final class GridItemClickForwarder implements AdapterView.OnItemClickListener {
	public final AppDrawerView host;

	public GridItemClickForwarder(AppDrawerView host) {
		this.host = host;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		host.onSortSelected(parent, view, position, id);
	}
}
