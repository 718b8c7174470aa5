/*
 * List click listener that hands the stored Integer array, result host and target callback to
 * LaunchTargetHelper.onTargetMenuItemClick, along with the adapter view, item view, position and
 * id of the click. This lets one static handler serve menus built with different arrays and
 * callbacks.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class MenuItemClickListener implements AdapterView.OnItemClickListener {

	public final Integer[] items;
	public final app.result.ResultHost callback;
	public final LaunchTargetHelper.TargetCallback listener;

	public MenuItemClickListener(Integer[] iArr, app.result.ResultHost resultHost, LaunchTargetHelper.TargetCallback targetCallback) {
		this.items = iArr;
		this.callback = resultHost;
		this.listener = targetCallback;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
		LaunchTargetHelper.onTargetMenuItemClick(items, callback, listener, adapterView, view, i, j);
	}
}
