/*
 * MainActivity.Action that launches the stored PanelItem through the AppTile and returns launch's
 * boolean result.
 */
package com.android.cts.squarehomepro;

public final class PageItemCheck implements MainActivity.Action {

	public final AppTile activity;
	public final PanelItem item;

	public PageItemCheck(AppTile appTile, PanelItem baseItem) {
		this.activity = appTile;
		this.item = baseItem;
	}

	@Override
	public final boolean run() {
		return activity.launch(item);
	}
}
