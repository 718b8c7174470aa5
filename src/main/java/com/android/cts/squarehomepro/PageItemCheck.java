package com.android.cts.squarehomepro;

/**
 * Action that launches the item through the tile and returns the launch result.
 */
public final class PageItemCheck implements MainActivity.Action {

	public final AppTile activity;
	public final BaseItem item;

	public PageItemCheck(AppTile appTile, BaseItem baseItem) {
		this.activity = appTile;
		this.item = baseItem;
	}

	@Override
	public final boolean run() {
		return activity.launch(item);
	}
}
