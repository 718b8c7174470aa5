/*
 * Runnable that calls FolderView2.updateTileNow for the stored view and AppInfo, so the tile
 * update can be posted to run later.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class TileBindTask implements Runnable {

	public final FolderView2 owner;
	public final View view;
	public final AppInfo tile;

	public TileBindTask(FolderView2 owner, View view, AppInfo tile) {
		this.owner = owner;
		this.view = view;
		this.tile = tile;
	}

	@Override
	public final void run() {
		owner.updateTileNow(view, tile);
	}
}
