/*
 * Sends each picked launcher action index, with the stored AppTile, to
 * MainActivity.onLauncherActionPicked.
 */
package com.android.cts.squarehomepro;

public final class PageValueListener implements LauncherActionItem.ActionListener {

	public final AppTile page;

	public PageValueListener(AppTile appTile) {
		this.page = appTile;
	}

	@Override
	public final void onAction(int i) {
		MainActivity.onLauncherActionPicked(page, i);
	}
}
